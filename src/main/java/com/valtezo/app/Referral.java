package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The user's referral code and invite.
 */
public class Referral extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral);
        setTitle(R.string.screen_title_referral);
    }
}
