/*
 * Shows or hides the progress number and percent TextViews of a ProgressDialog. It does this by
 * reading private fields of the direct superclass through reflection and calling setVisibility on
 * each one it finds. Any failure is caught and logged, and the loop stops there.
 */
package com.valtezo.app.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valtezo.app.AppController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProgressTextController extends ProgressDialog {
    /**
     * Creates a ProgressTextController instance
     *
     * @param context the progress dialog context
     */
    public ProgressTextController(Context context) {
        super(context);
    }

    /**
     * Invokes the progressDialog methods and hides the progress number and percent texts
     */
    @SuppressWarnings("rawtypes")
    public void hideProgressText() {
        try {
            // getMethod finds the public setVisibility inherited from View.
            Method setVisibility = TextView.class.getMethod("setVisibility", int.class);

            // This is ProgressDialog only when the runtime class is exactly this one; a further
            // subclass would search the wrong class.
            Class superclass = this.getClass().getSuperclass();
            Field fields[] = superclass.getDeclaredFields();

            for (Field field : fields) {
                // Logs the name of every field the loop checks.
                AppController.logMessage("getName", field.getName());
                if (field.getName().equalsIgnoreCase("mProgressNumber") || field.getName().equalsIgnoreCase("mProgressPercent")) {
                    // Without this, reading a private field throws IllegalAccessException.
                    field.setAccessible(true);
                    // If the field is still null, invoke throws NullPointerException and the catch
                    // stops the loop, so the second field may stay unchanged.
                    setVisibility.invoke((TextView) field.get(this), View.GONE);
                }
            }
        } catch (Exception ignored) {
            AppController.logMessage("", "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.");
        }
    }

    /**
     * Invokes the progressDialog methods and shows the progress number and percent texts
     */
    @SuppressWarnings("rawtypes")
    public void showProgressText() {
        try {
            Method setVisibility = TextView.class.getMethod("setVisibility", int.class);

            Class superclass = this.getClass().getSuperclass();
            Field fields[] = superclass.getDeclaredFields();

            for (Field field : fields) {
                if (field.getName().equalsIgnoreCase("mProgressNumber") || field.getName().equalsIgnoreCase("mProgressPercent")) {
                    field.setAccessible(true);
                    setVisibility.invoke((TextView) field.get(this), View.VISIBLE);
                }
            }
        } catch (Exception ignored) {
            AppController.logMessage("", "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.");
        }
    }
}
