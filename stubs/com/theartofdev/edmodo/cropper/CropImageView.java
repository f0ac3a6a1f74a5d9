// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView: shows a
// bitmap, rotates it, and crops it. There is no movable crop window: with a fixed aspect ratio
// (1:1) the crop is the largest centred area of that ratio, otherwise the whole bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private static final int ASPECT_RATIO_X = 1, ASPECT_RATIO_Y = 1;

    private Bitmap bitmap;
    private boolean fixedAspectRatio;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    /** Turns the shown bitmap clockwise by the given degrees. */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The cropped part of the (rotated) bitmap, or null when no bitmap is shown. */
    public Bitmap getCroppedImage() {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (!fixedAspectRatio)
            return Bitmap.createBitmap(bitmap, 0, 0, width, height);
        int cropWidth = width, cropHeight = height;
        if ((long) width * ASPECT_RATIO_Y > (long) height * ASPECT_RATIO_X)
            cropWidth = height * ASPECT_RATIO_X / ASPECT_RATIO_Y;
        else
            cropHeight = width * ASPECT_RATIO_Y / ASPECT_RATIO_X;
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
