// Stand-in for FirebaseUI Auth's phone sign-in screen (no real counterpart by this name): a
// phone number field and a button, built in code. OK signs that number in as FirebaseAuth's
// current user (uid "uid-<digits>", ID token "idtoken-<digits>") and finishes with RESULT_OK;
// Back finishes with RESULT_CANCELED. There is no SMS verification.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class PhoneSignInActivity extends Activity {

    static final String EXTRA_THEME = "extra_theme";
    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    EditText phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Enter your phone number");
        phoneNumber = new EditText(this);
        phoneNumber.setHint("Phone number");
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = phoneNumber.getText().toString();
                if (number.replaceAll("[^0-9]", "").isEmpty()) {
                    phoneNumber.setError("Enter a valid phone number");
                    return;
                }
                FirebaseAuth.getInstance().signInWithPhoneNumber(number);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDP_RESPONSE, true));
                finish();
            }
        });
        layout.addView(title);
        layout.addView(phoneNumber);
        layout.addView(ok);
        setContentView(layout);
    }
}
