package com.valtezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the user's name after sign-in, stores it and opens the main screen.
 */
public class UserName extends AppCompatActivity {
    EditText nameField;
    Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name);
        setTitle(R.string.screen_title_user_name);

        nameField = (EditText) findViewById(R.id.user_name_field);
        continueButton = (Button) findViewById(R.id.user_name_button);
        // Login may already have stored the name from the profile.
        nameField.setText(AppController.getInstance().preferences.getString("name", ""));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString().trim();
                if (name.isEmpty()) {
                    AppController.getInstance().showToast(getString(R.string.screen_user_name_empty), UserName.this, 0);
                    return;
                }
                AppController.getInstance().preferencesEditor.putString("name", name);
                AppController.getInstance().preferencesEditor.putBoolean("user_name", true);
                AppController.getInstance().preferencesEditor.commit();
                startActivity(new Intent(UserName.this, Navigation.class));
                finish();
            }
        });
    }
}
