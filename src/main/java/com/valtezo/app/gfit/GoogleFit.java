package com.valtezo.app.gfit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valtezo.app.R;

/**
 * Connects the app to Google Fit.
 */
public class GoogleFit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_fit);
        setTitle(R.string.screen_title_google_fit);
    }
}
