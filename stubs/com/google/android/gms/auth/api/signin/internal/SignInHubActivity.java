// Stand-in for Play services' Google sign-in and consent screen (a sign-in service: plain
// stand-in): an email field, the access asked for, and an Allow button, built in code. Allow keeps
// the account and the allowed access in the app's preferences file read by GoogleSignIn and
// finishes with RESULT_OK; Back finishes with RESULT_CANCELED. No password, nothing reaches Google.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SignInHubActivity extends Activity {

    public static final String PREFERENCES = "com.google.android.gms.signin";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_SCOPES = "scopes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> scopes = getIntent().getStringArrayListExtra(KEY_SCOPES);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Sign in with Google to continue to " + getApplicationInfo().loadLabel(getPackageManager())
                + "\nIt will be allowed to use: " + scopes);
        final EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (getIntent().getStringExtra(KEY_EMAIL) != null)
            email.setText(getIntent().getStringExtra(KEY_EMAIL));
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = email.getText().toString().trim();
                if (!account.matches("[^@\\s]+@[^@\\s]+")) {
                    email.setError("Enter your Google account's email");
                    return;
                }
                SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                Set<String> granted = new HashSet<>(scopes);
                if (account.equals(preferences.getString(KEY_EMAIL, null)))
                    granted.addAll(preferences.getStringSet(KEY_SCOPES, new HashSet<String>()));
                preferences.edit().putString(KEY_EMAIL, account).putStringSet(KEY_SCOPES, granted).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(title);
        layout.addView(email);
        layout.addView(allow);
        setContentView(layout);
    }
}
