/*
 * Shows whether the signed-in Google account has granted read access to step-count data and offers
 * a button to grant it. onCreate builds the fitness options, wires the button and shows the
 * current state. The button starts Google's permission request with
 * GOOGLE_FIT_PERMISSIONS_REQUEST_CODE, and onActivityResult refreshes the status when that request
 * returns. The home arrow closes the screen.
 */
package com.valtezo.app.gfit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.valtezo.app.R;

/**
 * Connects the user's Google account to Google Fit and shows whether it is connected. Opened from
 * the Menu's Google Fit row.
 */
public class GoogleFit extends AppCompatActivity {

    /**
     * Tags the permission request so onActivityResult can tell its reply from others.
     */
    static final int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1;

    FitnessOptions fitnessOptions;
    TextView statusText;
    Button connectButton;

    /**
     * Checks the last signed-in account against the same options used for the request, so a
     * granted request hides the button on the next refresh.
     */
    private void showStatus() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            // The account's email is shown only on the connected path.
            statusText.setText("Google Fit is connected (" + account.getEmail() + ")");
            connectButton.setVisibility(View.GONE);
        } else {
            statusText.setText("Google Fit is not connected");
            connectButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_fit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screen_title_google_fit);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        statusText = (TextView) findViewById(R.id.google_fit_status);
        connectButton = (Button) findViewById(R.id.google_fit_connect);

        // Only step-count deltas are requested, read-only; the status reflects just this grant.
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleSignIn.requestPermissions(GoogleFit.this, GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                        GoogleSignIn.getLastSignedInAccount(GoogleFit.this), fitnessOptions);
            }
        });
        showStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The status is refreshed whatever the result code, so a refused or cancelled request
        // leaves the button visible.
        if (requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE)
            showStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
