/*
 * Asks for the user's name when the stored profile has none, saves it to the server profile and
 * then locally, and opens Navigation. onCreate either skips straight to Navigation or builds the
 * form. The button's listener checks the input and calls saveName. saveName posts the name with
 * the stored token, and only a reply whose "status" is true writes "name" and the "user_name" flag
 * to preferences. Each path that ends in Navigation also finishes this screen.
 */
package com.valtezo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.custom.AnimatedProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks for the user's name after sign-in where the profile has none, saves it to the profile and
 * opens the main screen.
 */
public class UserName extends AppCompatActivity {
    EditText nameField;
    Button continueButton;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login stores the name from the server profile, so a returning user goes straight on.
        if (!AppController.getInstance().preferences.getString("name", "").isEmpty()) {
            AppController.getInstance().preferencesEditor.putBoolean("user_name", true);
            // commit() writes synchronously, so the flag is on disk before Navigation starts.
            AppController.getInstance().preferencesEditor.commit();
            startActivity(new Intent(UserName.this, Navigation.class));
            // finish() plus return keeps the back button from returning here and stops the layout
            // being set up for a screen that is closing.
            finish();
            return;
        }
        setContentView(R.layout.user_name);
        setTitle(R.string.screen_title_user_name);

        nameField = (EditText) findViewById(R.id.user_name_field);
        continueButton = (Button) findViewById(R.id.user_name_button);
        // The dialog cannot be cancelled, so it blocks the screen while saveName's request is in
        // flight and the name cannot be sent twice.
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name of only spaces count as empty, so it shows the toast
                // instead of being sent.
                String name = nameField.getText().toString().trim();
                if (name.isEmpty()) {
                    AppController.getInstance().showToast(getString(R.string.screen_user_name_empty), UserName.this, Toast.LENGTH_SHORT);
                    return;
                }
                saveName(name);
            }
        });
    }

    // Saves the name in the server profile, then locally, and opens the main screen
    private void saveName(final String name) {
        // Both listeners dismiss the dialog, so it closes whether the request succeeds, fails or
        // the reply cannot be parsed.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.updateProfile), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppController.logMessage("response", response);
                progressDialog.dismiss();
                try {
                    // A reply that is not JSON, or has no boolean "status", throws and falls into
                    // the catch below, which shows the generic message instead.
                    if (new JSONObject(response).getBoolean("status")) {
                        // The name is stored locally only after the server accepts it, so a failed
                        // save leaves "name" empty and the form appears again on the next launch.
                        AppController.getInstance().preferencesEditor.putString("name", name);
                        AppController.getInstance().preferencesEditor.putBoolean("user_name", true);
                        AppController.getInstance().preferencesEditor.commit();
                        startActivity(new Intent(UserName.this, Navigation.class));
                        finish();
                    } else {
                        AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", UserName.this);
                    }
                } catch (Exception e) {
                    AppController.logMessage("e", e.toString());
                    AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", UserName.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppController.getInstance().showErrorDialog(error, UserName.this);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // The body is form-encoded, which matches the pairs getParams returns.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // If no token is stored, "" is sent and the reply decides the outcome.
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("name", name);
                return params;
            }
        };
        AppController.getInstance().requestQueue.add(request);
    }
}
