/*
 * Encodes the "token" extra with ZXing's QRCodeWriter into a bit matrix, copies it pixel by pixel
 * into a bitmap and shows that bitmap in the layout's image view. If encoding throws a
 * WriterException, the exception is only logged and no image is set.
 */
package com.valtezo.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows a gym plan's token (extra token) as a QR code.
 */
public class QRCode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);
        setTitle(R.string.screen_title_qr_code);
        String token = getIntent().getStringExtra("token");
        try {
            // The 500 by 500 size is a request; the loops below read the real size back from the
            // matrix instead of assuming it.
            BitMatrix matrix = new QRCodeWriter().encode(token, BarcodeFormat.QR_CODE, 500, 500);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // A set bit is a dark module. RGB_565 has no alpha, so every pixel is opaque.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.qr_code_image)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            AppController.logMessage("Exception", e.toString());
        }
    }
}
