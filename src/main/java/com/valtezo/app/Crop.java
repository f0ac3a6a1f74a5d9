/*
 * Lets the user crop a local image file at a fixed aspect ratio. onCreate decodes the file named
 * by the "uri" extra and turns it by the angle getImageRotation reads from the file's EXIF data,
 * so the photo is shown upright. Each button stores the current crop and finishes, and the two
 * differ only in result code.
 */
package com.valtezo.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * Shows the image whose file path arrives in the "uri" extra, with a fixed aspect ratio. It leaves
 * the cropped bitmap in AppController.croppedImage for the caller.
 */
public class Crop extends AppCompatActivity {

    CropImageView cropImageView;
    Button okButton,backButton;

    /**
     * Reads the EXIF orientation of the file at the URI's path and returns 90, 180 or 270 for the
     * three rotation tags. Normal, flipped or absent orientation gives 0. Any error while reading
     * is logged and also gives 0.
     */
    public int getImageRotation(
            Context context,
            Uri imageUri
            ) {

        int rotateValue=0;

        try {
            context.getContentResolver().notifyChange(imageUri, null);
            // Only the path part of the URI is used, so it has to name a file on disk.
            File imageFile = new File(imageUri.getPath());

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateValue = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateValue = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateValue = 270;
                    break;
            }

            AppController.logMessage("RotateImage", "Exif orientation: " + orientation);
            AppController.logMessage("RotateImage", "Rotate value: " + rotateValue);
        } catch(Exception e) {
            AppController.logMessage("Exception", e.toString());
        }

        return rotateValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        cropImageView.setFixedAspectRatio(true);
        // The same extra is used twice: here it is decoded directly as a file path, and below it
        // is parsed as a URI for the EXIF lookup. Rotation is applied after the bitmap is set.
        cropImageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("uri")));
        cropImageView.rotateImage(getImageRotation(
                this,
                Uri.parse(getIntent().getStringExtra("uri"))
                ));

        okButton = (Button)findViewById(R.id.ok);
        backButton = (Button) findViewById(R.id.back);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().croppedImage = cropImageView.getCroppedImage();
                // Both buttons overwrite croppedImage, so callers must check the result code
                // before using it.
                setResult(RESULT_OK);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().croppedImage = cropImageView.getCroppedImage();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }
}
