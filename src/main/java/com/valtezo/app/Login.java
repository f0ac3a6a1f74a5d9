/*
 * Runs the sign-in screen. phoneLogin starts a phone-number sign-in through FirebaseUI, and
 * onActivityResult receives the result. It also handles results under the Account Kit request
 * code. A successful result yields an access token, which sendLoginRequest posts to the backend
 * login endpoint with Volley. The JSON reply is copied into AppController's shared preferences,
 * then UserName is opened and this activity finishes. The accessToken and firebaseUid fields carry
 * the sign-in values from onActivityResult into the request, and progressDialog is built in
 * onCreate and shared by both steps.
 */
package com.valtezo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.valtezo.app.custom.AnimatedProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * Request codes tell onActivityResult which launched activity returned; in this class only
     * firebaseRequestCode is passed to startActivityForResult.
     */
    public static int accountKitRequestCode = 99;
    public static int firebaseRequestCode = 1;
    TextView termsView;
    StringRequest loginRequest;
    ProgressDialog progressDialog;

    Button loginButton;
    private ImageView backgroundImage;

    /**
     * Both start empty and must be set by onActivityResult before sendLoginRequest runs, since the
     * request body and the stored "token" read them at that time.
     */
    String accessToken = "", firebaseUid = "";

    // Sends the sign-in token to the backend and stores the returned user profile
    private void sendLoginRequest () {

        // The dialog stays up for the whole network call and is dismissed in both the response and
        // the error listener.
        progressDialog.show();

        AppController.log("send_user_request", getResources().getString(R.string.base_url) + getResources().getString(R.string.login));

        // The URL is base_url and login joined with no separator. Volley delivers the listeners
        // below on the main thread, so they may touch views and start activities.
        loginRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.login), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                AppController.log("response", response);

                try {

                    // A body that is not a JSON object throws here and ends in the catch dialog;
                    // nothing is committed on that path.
                    JSONObject responseObject = new JSONObject(response);

                    // A false "status" shows a dialog and keeps the user on this screen. The
                    // editor changes are committed only further down the true branch.
                    if(responseObject.getBoolean("status")) {

                        // "new" must be present. getBoolean throws on a missing key, and like any
                        // missing key read with get below, this lands in the catch.
                        AppController.getInstance().preferencesEditor.putBoolean("new", responseObject.getBoolean("new"));

                        if(responseObject.has("data")) {

                            int count = 0;
                            JSONObject dataObject = responseObject.getJSONObject("data");
                            AppController.getInstance().preferencesEditor.putString("id", dataObject.get("id").toString());

                            // A field is stored only when its text contains no "null", so a JSON
                            // null, which prints as "null", leaves any value stored earlier in
                            // place.
                            if (dataObject.get("name") != null && !dataObject.get("name").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("name", dataObject.get("name").toString());

                            }

                            if (dataObject.get("pic") != null && !dataObject.get("pic").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("pic", dataObject.get("pic").toString());

                            }

                            if (dataObject.get("ph") != null && !dataObject.get("ph").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("ph", dataObject.get("ph").toString());

                            }

                            if (dataObject.get("gender") != null && !dataObject.get("gender").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("gender", dataObject.get("gender").toString());

                                // Only the eight fitness fields add to count; name, pic and ph are
                                // stored without counting.
                                count++;

                            }

                            // Weight, height and age are also skipped when they equal "0", which
                            // treats zero as not filled in.
                            if (dataObject.get("weight") != null && !dataObject.get("weight").toString().contains("null") && !dataObject.get("weight").toString().equals("0")) {

                                AppController.getInstance().preferencesEditor.putString("weight", dataObject.get("weight").toString());

                                count++;

                            }

                            if (dataObject.get("weight_unit") != null && !dataObject.get("weight_unit").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("weight_unit", dataObject.get("weight_unit").toString());

                                count++;

                            }

                            if (dataObject.get("height") != null && !dataObject.get("height").toString().contains("null") && !dataObject.get("height").toString().equals("0")) {

                                AppController.getInstance().preferencesEditor.putString("height", dataObject.get("height").toString());

                                count++;

                            }

                            if (dataObject.get("height_unit") != null && !dataObject.get("height_unit").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("height_unit", dataObject.get("height_unit").toString());

                                count++;

                            }

                            if (dataObject.get("age") != null && !dataObject.get("age").toString().contains("null") && !dataObject.get("age").toString().equals("0")) {

                                AppController.getInstance().preferencesEditor.putString("age", dataObject.get("age").toString());

                                count++;

                            }

                            if (dataObject.get("goal") != null && !dataObject.get("goal").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("goal", dataObject.get("goal").toString());

                                count++;

                            }

                            if (dataObject.get("intensity") != null && !dataObject.get("intensity").toString().contains("null")) {

                                AppController.getInstance().preferencesEditor.putString("intensity", dataObject.get("intensity").toString());

                                count++;

                            }

                            // All eight fitness details are present
                            if (count == 8) {

                                // For example, if weight is "0", count ends at 7 and the flag is
                                // not written, so it keeps whatever value the preferences already
                                // held.
                                AppController.getInstance().preferencesEditor.putBoolean("updateFitnessDetails", true);
                            }

                            AppController.log("count", count + "");

                        } else {

                            // Without a "data" object, the id comes from the top level of the
                            // reply and no profile fields are touched.
                            AppController.getInstance().preferencesEditor.putString("id", responseObject.get("id").toString());

                        }

                        AppController.getInstance().preferencesEditor.putBoolean("login", true);
                        // The stored token is firebaseUid, while the request body carried
                        // accessToken; these are two different values.
                        AppController.getInstance().preferencesEditor.putString("token", firebaseUid);
                        // commit writes every put made above in one synchronous step, just before
                        // leaving the screen.
                        AppController.getInstance().preferencesEditor.commit();
                        // finish removes Login from the back stack, so Back from UserName does not
                        // return here.
                        startActivity(new Intent(Login.this, UserName.class));
                        finish();

                    }

                    else {

                        AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", Login.this);

                    }

                }

                catch (Exception e) {

                    AppController.log("e", e.toString());

                    AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", Login.this);

                }

                // This runs after the success path, the failure dialog and the catch alike,
                // including after finish() has been called.
                progressDialog.dismiss();

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();

                AppController.log("error", "" + error.toString());

                AppController.getInstance().showErrorDialog(error, Login.this);

            }
        }) {

            // Request headers
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The body from getParams is sent form-encoded, matching this header.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // Request parameters
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // The only parameter is the token set by onActivityResult: the Account Kit token
                // or the Firebase ID token.
                params.put("token", accessToken);

                AppController.log("params", "" + params.keySet());

                return params;

            }

        };

        // The policy allows a single attempt. The retry count stays 0 and retry rethrows, so the
        // first timeout or failure goes straight to onErrorResponse. The timeout is
        // AppController's requestTimeout, in milliseconds as Volley expects.
        loginRequest.setRetryPolicy(new RetryPolicy() {

            @Override
            public int getCurrentTimeout() {

                return AppController.getInstance().requestTimeout;

            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

                AppController.log("error", error.toString());
                throw error;

            }

            @Override
            public int getCurrentRetryCount() {

                return 0;

            }

        });

        AppController.log("request", "send_user_request :sent");

        // Queuing sends the request asynchronously; this method returns before any response
        // arrives.
        AppController.getInstance().requestQueue.add(loginRequest);

    }



    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == accountKitRequestCode) {

            // The Account Kit result is read from the extra under this key, and its error, cancel
            // flag and token are checked in that order.
            final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            if (loginResult.getError() != null) {

                loginResult.getError().getErrorType().getMessage();

                AppController.getInstance().showMessageDialog(loginResult.getError().toString(), this);

            }

            else {

                if (loginResult.wasCancelled()) {

                    AppController.getInstance().showMessageDialog("Login Cancelled", this);

                }

                else {

                    // Only this branch, with a non-null getAccessToken(), reaches sendLoginRequest; every other
                    // outcome for this request code ends in a message dialog.
                    if (loginResult.getAccessToken() != null) {

                        try {

                            AppController.log("getAccessToken", ":received");

                            // Any exception from reading the token or starting the request is
                            // caught below and shown as a generic failure.
                            accessToken = loginResult.getAccessToken().getToken();

                            sendLoginRequest();

                        }

                        catch (Exception e) {

                            AppController.log("getAccessToken", ":" + e.toString());

                            AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", this);

                        }

                    }

                    else {

                        AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", this);

                    }
                }
            }
        }

        else if(requestCode == firebaseRequestCode) {

            IdpResponse.fromResultIntent(data);

            // Any result code other than RESULT_OK, such as a user cancel, only dismisses the
            // dialog, with no message.
            if(resultCode == RESULT_OK) {

                // Successfully signed in
                FirebaseAuth mAuth = FirebaseAuth.getInstance();

                // firebaseUid is read right away and is later stored as "token"; accessToken
                // comes from the asynchronous callback below, and the request is only sent when
                // that callback succeeds.
                firebaseUid = mAuth.getCurrentUser().getUid();

                // Passing true forces a fresh ID token from the server instead of a cached one.
                // The listener runs later, after onActivityResult has returned.
                FirebaseAuth.getInstance().getCurrentUser()
                        .getIdToken(true)
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(Task<GetTokenResult> task) {
                                if (task.isSuccessful()) {
                                    accessToken = task.getResult().getToken();
                                    // The request is sent only after accessToken holds the new ID
                                    // token, so the body never carries the empty initial value
                                    // from this path.
                                    sendLoginRequest();
                                } else {
                                    progressDialog.dismiss();
                                    AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", Login.this);

                                }
                            }
                        });

            }

            else {

                progressDialog.dismiss();

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        backgroundImage = (ImageView) findViewById(R.id.bg);

        loginButton = (Button) findViewById(R.id.login);

        Glide.with(this)
                .load(R.drawable.new_splash_d)
                .into(backgroundImage);

        // The dialog is made non-cancelable below so the user cannot dismiss it while a request is
        // in flight.
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);

        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        termsView = (TextView) findViewById(R.id.terms);

        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The terms link opens in a Custom Tab with the app's primary colour as toolbar
                // colour and no page title.
                android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();

                builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(Login.this, R.color.colorPrimary));

                builder.setShowTitle(false);
                android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();

                // The intent is pinned to one browser package; AppController.openLink receives it
                // together with the terms URL.
                customTabsIntent.intent.setPackage("com.android.chrome");

                AppController.getInstance().openLink(Login.this, customTabsIntent, Uri.parse("https://www.healthtracker.example/terms.html"));

            }
        });

    }

    @Override
    protected void onResume() {

        super.onResume();

        // An app event is logged on every resume, not only on the first launch.
        AppEventsLogger.newLogger(this).logEvent("Testing");

    }

    /**
     * Takes a View so it can serve as a click handler; the toast appears at once, before the
     * sign-in screen opens.
     */
    public void phoneLogin(View view) {

        AppController.getInstance().showToast("Please Wait !", this, Toast.LENGTH_SHORT);

        List<com.firebase.ui.auth.AuthUI.IdpConfig> providers =
                Arrays.asList(new com.firebase.ui.auth.AuthUI.IdpConfig.PhoneBuilder().build());

        // Phone is the only provider offered, Smart Lock is turned off so no saved credentials are
        // suggested, and the app theme is applied to the FirebaseUI screens.
        Intent signInIntent = com.firebase.ui.auth.AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(false)
                .setTheme(R.style.ValtezoTheme)
                .build();
        // The result comes back to onActivityResult under firebaseRequestCode, which fetches the
        // ID token and then calls sendLoginRequest.
        startActivityForResult(signInIntent, firebaseRequestCode);

    }

}
