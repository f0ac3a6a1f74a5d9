package com.valtezo.app.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.valtezo.app.R;

/**
 * A custom progress dialog that plays a frame animation while it is shown
 */
public class AnimatedProgressDialog extends ProgressDialog {

    private AnimationDrawable frameAnimation;

    /**
     * Override of progress dialog constructor
     *
     * @param context progress dialog context
     * @param themeResId integer id given for the progress dialog's theme
     *
     * @see ProgressDialog
     */
    public AnimatedProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Dismisses the animated progress
     */
    @Override
    public void dismiss() {
        // Before the first show frameAnimation is null; that exception is ignored.
        super.dismiss();
        try {
            frameAnimation.stop();
        } catch (Exception ignored) {}
    }

    /**
     * Executed when the progress dialog is created
     *
     * @param savedInstanceState state of the created progress dialog
     *
     * @see ProgressDialog
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_custom_progress_dialog);
        ImageView image = (ImageView) findViewById(R.id.animation);
        image.setBackgroundResource(R.drawable.progress_dialog_animation);
        // frameAnimation exists only after onCreate; the background must be an AnimationDrawable
        // or this cast throws.
        frameAnimation = (AnimationDrawable) image.getBackground();
    }

    /**
     * Opens up the animated progress dialog
     *
     * @see ProgressDialog
     */
    @Override
    public void show() {
        try {
            // On first show super.show() runs onCreate, so frameAnimation is set before start().
            // Any exception from showing or starting is swallowed.
            super.show();
            frameAnimation.start();
        } catch (Exception ignored) {}
    }
}
