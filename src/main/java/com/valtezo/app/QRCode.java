package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a gym plan's token (extra token) as a QR code.
 */
public class QRCode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);
        setTitle(R.string.screen_title_qr_code);
    }
}
