/*
 * Fetches the signed-in user's referral code with a form POST that carries the stored token,
 * writes the code into the text view and lets the user share it through a chooser. onCreate
 * attaches the share click before the request goes out. The handler reads the referralCode field,
 * which only the success callback sets, in the same step that makes the button visible.
 * getReferralCode and shareIntent are static, so other screens can reuse the fetch and the share
 * sheet with their own activity and callback.
 */
package com.valtezo.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.custom.AnimatedProgressDialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's referral code and invite.
 */
public class Referral extends AppCompatActivity {
    /**
     * Null until the success callback in onCreate fills it. The share click reads it.
     */
    String referralCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral);
        setTitle(R.string.screen_title_referral);
        final TextView codeText = (TextView) findViewById(R.id.referral_code);
        final View shareButton = findViewById(R.id.referral_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the button is tapped, not when the listener is attached,
                // so the tap sees the code that arrived later.
                startActivity(shareIntent(referralCode));
            }
        });
        // This callback runs only when the backend answers with status true. On any failure the
        // text view and the button stay as the layout left them.
        getReferralCode(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String code) {
                referralCode = code;
                codeText.setText(code);
                shareButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks the backend for the signed-in user's referral code and hands it to onCode; failures end in
     * the usual dialogs. Also used by Navigation.fetchReferralCode (More's invite tile).
     */
    static void getReferralCode(final Activity activity, final Response.Listener<String> onCode) {
        // The dialog cannot be cancelled, so the user waits for the answer. The success listener
        // and the error listener both dismiss it first.
        final ProgressDialog progressDialog = new AnimatedProgressDialog(activity, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The URL is the base_url resource followed by the getReferralCode path. The request is
        // asynchronous: this method returns at once, and Volley calls the listeners later on the
        // main thread.
        StringRequest request = new StringRequest(Request.Method.POST,
                activity.getResources().getString(R.string.base_url) + activity.getResources().getString(R.string.getReferralCode),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        progressDialog.dismiss();
                        try {
                            JSONObject object = new JSONObject(response);
                            // A status of false shows one message. A body that is not JSON, or
                            // that lacks "status" or "code", throws JSONException and reaches the
                            // catch, which shows a slightly different text. An exception thrown
                            // inside onCode also lands in that catch.
                            if (object.getBoolean("status")) {
                                onCode.onResponse(object.getString("code"));
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", activity);
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", activity);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppController.getInstance().showErrorDialog(error, activity);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the form encoding that Volley uses for the getParams body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // If no token is stored, an empty token is sent rather than leaving the parameter
                // out.
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                return params;
            }
        };
        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * The platform's share sheet with the invite text carrying the code.
     */
    static Intent shareIntent(String code) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Train with me on Valtezo, your personal fitness coach! My referral code: " + code);
        // Wraps the send intent in a chooser titled "Invite friends via", so the user picks an app
        // every time and no default app is remembered.
        return Intent.createChooser(intent, "Invite friends via");
    }
}
