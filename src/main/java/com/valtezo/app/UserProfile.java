/*
 * Loads the profile linked to the stored token from the server, shows it in an editable form, and
 * posts the edited form back, saving the values to shared preferences after each successful reply.
 * onCreate builds the goal, intensity and date dialogs, binds the views and listeners, then calls
 * fetchProfile, whose reply fills the form and sets the shared state fields gender, goalIndex,
 * intensityIndex and birthTimestamp. Choosing a new picture runs a chain of permission check,
 * photo picker and crop screen through onActivityResult, which sets picChanged so the next submit
 * sends the image as Base64. The update button checks the required fields in order and only then
 * calls submitProfile, which closes the screen on success.
 */
package com.valtezo.app;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.custom.CircleTransformation;

import droidninja.filepicker.FilePickerBuilder;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single-screen activity: every network reply and dialog callback writes back into the fields
 * below, so those fields hold the form's state between fetch, edit and submit.
 */
public class UserProfile extends AppCompatActivity {


    ImageView profilePicView;
    EditText nameField;
    EditText dobField;
    EditText emailField;
    EditText addressField;
    EditText heightField;
    EditText weightField;
    RadioGroup genderGroup;
    RadioButton maleButton;
    RadioButton femaleButton;
    Dialog datePickerDialog;
    DatePicker datePicker;
    TextView okButton;
    TextView cancelButton;
    /**
     * Birth date as a Timestamp in milliseconds; it is sent and stored as whole seconds. It is set
     * from the fetched dob or from the date picker's OK button, the only two places in this class
     * that fill dobField, so a non-empty dobField means this is non-null when submitProfile reads
     * it.
     */
    Timestamp birthTimestamp;
    TextView weightUnitsView;
    TextView phoneView;
    EditText goalField;
    EditText intensityField;

    ProgressDialog progressDialog;
    /**
     * Becomes true only after a cropped image has been shown in profilePicView; while false,
     * submitProfile sends an empty pic parameter.
     */
    Boolean picChanged = false;
    ArrayList<String> selectedPhotos = new ArrayList<>();
    /**
     * Formats fetched birth dates with zero padding, as two-digit day and month; the date picker's
     * OK button writes its own unpadded day/month/year text instead.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    LinearLayout parentLayout;
    Button updateButton;
    /**
     * A position in this list plus one is the goal code that goalIndex and the server use, so the
     * three entries must keep this order for fetched codes to map back to the right label.
     */
    ArrayList<String> goalOptions = new ArrayList<>();
    ArrayList<String> intensityOptions=new ArrayList<>();
    ListView intensityListView;
    ListView goalListView;
    Dialog goalDialog;
    Dialog intensityDialog;
    ArrayAdapter intensityAdapter;
    ArrayAdapter goalAdapter;
    /**
     * One-based intensity code, 1 to 3, or -1 while nothing is chosen; -1 stops the update button
     * at its intensity check.
     */
    int intensityIndex = -1;
    /**
     * One-based goal code; picking Muscle Gain at list position 1 stores 2. The value -1 means
     * nothing is chosen and stops the update button at its goal check.
     */
    int goalIndex = -1;
    /**
     * Sent as the gender field. It starts as M, so a profile with no usable gender still submits
     * M, and the radio button listeners overwrite it when a button becomes checked.
     */
    String gender = "M";
    /**
     * Filled inside submitProfile's getParams with the weight in kilograms, so the success handler
     * stores the same value that was sent.
     */
    String weightValue = "";
    /**
     * Shown in place of parentLayout when fetchProfile fails; tapping it runs the fetch again.
     */
    TextView tryAgainView;

    /**
     * Posts the whole form as url-encoded fields together with the stored token. On a true status
     * it copies the same values into shared preferences and closes the screen. Volley calls
     * getParams while building the body, before any reply arrives, so weightValue already holds
     * the converted kilogram figure when onResponse saves it. A false status, an unparsable body
     * or a network error shows a dialog and leaves the screen open.
     */
    private void submitProfile() {
        // The progress dialog is made non-cancelable in onCreate, so it blocks the screen until
        // one of the two listeners dismisses it.
        progressDialog.show();
        AppController.logMessage("updateProfile", getResources().getString(R.string.base_url) + getResources().getString(R.string.updateProfile));
        StringRequest request = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.updateProfile), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppController.logMessage("response", response);
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // getBoolean throws if status is missing or not a boolean, which sends control
                    // to the catch block below.
                    boolean status = jsonRootObject.getBoolean("status");
                    if (status) {

                        AppController.getInstance().preferencesEditor.putString("name", nameField.getText().toString());
                        AppController.getInstance().preferencesEditor.putString("email", emailField.getText().toString());
                        AppController.getInstance().preferencesEditor.putString("ph", phoneView.getText().toString());
                        // pic is optional in the reply; when it is absent, the stored picture URL
                        // stays as it was.
                        if(jsonRootObject.has("pic")) {
                            AppController.getInstance().preferencesEditor.putString("pic", jsonRootObject.get("pic").toString());
                        }
                        AppController.getInstance().preferencesEditor.putString("gender", gender);
                        AppController.getInstance().preferencesEditor.putString("height", heightField.getText().toString());
                        AppController.getInstance().preferencesEditor.putString("weight", weightValue);
                        AppController.getInstance().preferencesEditor.putString("weight_unit", weightUnitsView.getText().toString());
                        // Milliseconds divided by 1000 give whole seconds as text: 631152000000
                        // becomes "631152000", the form that fetchProfile reads back.
                        AppController.getInstance().preferencesEditor.putString("dob", "" + birthTimestamp.getTime() / 1000);
                        // get throws if age is absent, so the changes put above stay uncommitted
                        // and the catch shows the error dialog instead of finishing.
                        AppController.getInstance().preferencesEditor.putString("age", jsonRootObject.get("age").toString());
                        AppController.getInstance().preferencesEditor.putString("address", addressField.getText().toString());
                        AppController.getInstance().preferencesEditor.putString("goal", "" + goalIndex);
                        AppController.getInstance().preferencesEditor.putString("intensity", "" + intensityIndex);
                        // commit writes synchronously, so the preferences are saved before finish
                        // closes the activity.
                        AppController.getInstance().preferencesEditor.commit();

                        Toast.makeText(UserProfile.this, "Profile Updated !", Toast.LENGTH_LONG).show();

                        finish();
                    } else {

                        AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!",UserProfile.this);
                    }
                } catch (Exception e) {

                    AppController.logMessage("e", e.toString());
                    AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",UserProfile.this);
                }

                // Runs after success, a false status and exceptions alike, so the progress dialog
                // is dismissed for every parsed or unparsable reply.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                // Network failures, timeouts and HTTP error statuses arrive here instead of
                // onResponse; the form keeps what was typed so the user can press update again.
                progressDialog.dismiss();
                AppController.logMessage("error", "" + error.toString());
                AppController.getInstance().showErrorDialog(error,UserProfile.this);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Declares the body as form fields, which matches how StringRequest encodes the
                // map returned by getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                weightValue = weightField.getText().toString();
                // With the label reading lbs, an entry of 150 becomes 150 × 0.453592 = 68.0388 kg;
                // with kg the text is sent unchanged.
                if (weightUnitsView.getText().toString().contains("lbs")) {
                    // the server stores the weight in kilograms
                    weightValue = "" + Double.parseDouble(weightValue) * 0.453592;
                }
                // The token comes from preferences; if none is stored, an empty string is sent.
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("name", nameField.getText().toString());
                params.put("gender", gender);
                params.put("goal", "" + goalIndex);
                params.put("intensity", "" + intensityIndex);
                // The same seconds value that the success handler saves under dob.
                params.put("dob", "" + birthTimestamp.getTime() / 1000);
                params.put("height", heightField.getText().toString());
                params.put("weight", weightValue);
                params.put("weight_units", weightUnitsView.getText().toString());
                params.put("email", emailField.getText().toString());
                params.put("phone", phoneView.getText().toString());
                params.put("address", addressField.getText().toString());
                // A copy without the token is what gets logged, so the token does not appear in
                // the logged text.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                AppController.logMessage("params", "" + loggedParams.toString());
                // Added after the log call, so the encoded image is not part of the logged map.
                // The cast holds because picChanged is set only after setImageBitmap, which gives
                // the view a BitmapDrawable.
                params.put("pic", picChanged ? "" + encodeBitmap(((BitmapDrawable) profilePicView.getDrawable()).getBitmap()) : "");
                return params;
            }

        };
        // Custom policy with a timeout taken from AppController and no retries: retry rethrows the
        // error, and Volley then delivers it to the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

                AppController.logMessage("error", error.toString());
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                // Reports zero attempts made, which fits a retry method that always rethrows and
                // so never starts a second attempt.
                return 0;
            }
        });
        AppController.logMessage("request", "updateProfile :sent");

        // Volley runs the request off the main thread and calls both listeners back on the main
        // thread, so they can touch views directly.
        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * Requests the storage and camera permissions through Dexter and opens a one-photo picker once
     * all of them are granted. If any permission is permanently denied, it offers the app's system
     * settings page. After an ordinary denial it offers to ask again by calling itself, so the
     * cycle repeats for as long as the user keeps choosing Grant.
     */
    private void checkStoragePermissions() {
        Dexter.withActivity(UserProfile.this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Lets the system permission prompt go ahead without showing an extra explanation
                // first.
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    // A max count of 1 is why onActivityResult reads only the first selected path;
                    // the picker reports back with request code 233.
                    FilePickerBuilder.getInstance().setMaxCount(1).setActivityTheme(R.style.AppTheme).pickPhoto(UserProfile.this);

                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    // The system no longer shows its prompt for a permanently denied permission,
                    // so the remaining route is the app details settings screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserProfile.this);
                    builder.setTitle("Permission");
                    builder.setMessage("Vitalo needs Storage permissions to continue");
                    builder.setPositiveButton("Grant",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // onActivityResult does not handle request code 1, so
                                    // returning from settings does not run the check again by
                                    // itself.
                                    startActivityForResult(intent, 1);
                                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant SMS", Toast.LENGTH_LONG).show();
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserProfile.this);
                    builder.setTitle("Permission");
                    builder.setMessage("Vitalo needs Storage permissions to continue");
                    builder.setPositiveButton("Grant",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    // Runs the whole Dexter check again, which shows the prompt
                                    // once more for permissions that were denied but not
                                    // permanently.
                                    checkStoragePermissions();
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
                // These log lines run after whichever branch above was taken, while any dialog it
                // opened is still showing.
                AppController.logMessage("report", "areAllPermissionsGranted" + report.areAllPermissionsGranted());
                AppController.logMessage("report", "getDeniedPermissionResponses" + report.getDeniedPermissionResponses());
                AppController.logMessage("report", "getGrantedPermissionResponses" + report.getGrantedPermissionResponses());
                AppController.logMessage("report", "isAnyPermissionPermanentlyDenied" + report.isAnyPermissionPermanentlyDenied());
            }


        })/*executes the above settings*/.check();
    }

    /**
     * Posts the stored token to the profile endpoint and, on a true status, fills each form field
     * whose value is usable, mirrors it into shared preferences, and commits once at the end. A
     * network error hides the form and shows tryAgainView, and tapping it calls this method again.
     * onCreate calls it last because the reply handler writes to the dialogs, views and option
     * lists set up there.
     */
    private void fetchProfile() {
        progressDialog.show();
        AppController.logMessage("getProfile", getResources().getString(R.string.base_url) + getResources().getString(R.string.getProfile));
        StringRequest request = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.getProfile), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply from the server, even one with a false status, restores the form and
                // hides the retry text left by an earlier failure.
                tryAgainView.setVisibility(View.GONE);

                parentLayout.setVisibility(View.VISIBLE);
                AppController.logMessage("response", response);
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    boolean status = jsonRootObject.getBoolean("status");
                    if (status) {
                        JSONObject profile = jsonRootObject.getJSONObject("profile");
                        // A field is skipped when its text contains null, which covers JSON null
                        // because it prints as null. JSONObject.get throws for a missing key, so
                        // one absent key jumps to the catch and leaves the later fields and the
                        // final commit undone.
                        if (profile.get("name") != null && !profile.get("name").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("name", profile.get("name").toString());
                            nameField.setText(profile.get("name").toString());
                        }
                        if (profile.get("email") != null && !profile.get("email").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("email", profile.get("email").toString());
                            emailField.setText(profile.get("email").toString());
                        }
                        if (profile.get("ph") != null && !profile.get("ph").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("ph", profile.get("ph").toString());
                            phoneView.setText(profile.get("ph").toString());
                        }
                        if (profile.get("pic") != null && !profile.get("pic").toString().contains("null") ) {
                            AppController.getInstance().preferencesEditor.putString("pic", profile.get("pic").toString());
                            // Committed at once because the next lines read pic back from
                            // preferences rather than from the reply.
                            AppController.getInstance().preferencesEditor.commit();
                            // With an empty URL nothing is loaded, and the view keeps whatever
                            // image it already has.
                            if(!AppController.getInstance().preferences.getString("pic","").isEmpty()) {
                                // Glide loads the URL asynchronously, shows the circular
                                // placeholder while loading, and applies CircleTransformation
                                // before putting the result into profilePicView.
                                Glide.with(UserProfile.this).load(AppController.getInstance().preferences.getString("pic","")).placeholder(R.drawable.circular_user_place_holder).transform(new CircleTransformation(UserProfile.this)).into(profilePicView);
                            }
                        }
                        if (profile.get("gender") != null && !profile.get("gender").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("gender", profile.get("gender").toString());
                            // equals compares the raw JSON value with M or F. Any other value is
                            // still saved in preferences but leaves both radio buttons and the
                            // gender field as they were.
                            if (profile.get("gender").equals("M")) {
                                // setChecked fires the button's change listener when the state
                                // changes, and that listener sets gender, so the field follows the
                                // fetched value.
                                maleButton.setChecked(true);
                            } else if (profile.get("gender").equals("F")) {
                                femaleButton.setChecked(true);
                            }
                        }
                        if (profile.get("height") != null && !profile.get("height").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("height", profile.get("height").toString());
                            heightField.setText(profile.get("height").toString());
                        }
                        // height_unit is only saved; the form has no height unit control, so the
                        // height text is shown as received.
                        if (profile.get("height_unit") != null && !profile.get("height_unit").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("height_unit", profile.get("height_unit").toString());

                        }
                        if (profile.get("weight") != null && !profile.get("weight").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("weight", profile.get("weight").toString());
                            // The field first shows the value as kilograms; the unit block below
                            // replaces it when the unit is lbs.
                            weightField.setText(profile.get("weight").toString());
                        }
                        if (profile.get("weight_unit") != null && !profile.get("weight_unit").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("weight_unit", profile.get("weight_unit").toString());
                            // Worked case: a stored 68.0388 is shown as 68.0388 / 0.453592 = 150.0
                            // with the label set to lbs. For kg this block changes neither the
                            // field nor the label.
                            if (profile.get("weight_unit").toString().contains("lbs")) {
                                // the stored weight is in kilograms; show it in pounds
                                weightUnitsView.setText("lbs");
                                weightField.setText("" + (Double.parseDouble(profile.get("weight").toString()) / 0.453592));
                            }
                        }
                        // The length check skips an empty dob, which would otherwise become "000"
                        // below and parse as time zero.
                        if (profile.get("dob") != null && !profile.get("dob").toString().contains("null") && profile.get("dob").toString().length()!=0) {
                            AppController.getInstance().preferencesEditor.putString("dob", profile.get("dob").toString());
                            // Appending three zeros to the text multiplies the seconds by 1000:
                            // "631152000" parses as 631152000000 milliseconds.
                            birthTimestamp = new Timestamp(Long.parseLong(profile.get("dob").toString()+"000"));
                            Date date = new Date(birthTimestamp.getTime());
                            dobField.setText(dateFormat.format(date));
                        }
                        if (profile.get("address") != null && !profile.get("address").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("address", profile.get("address").toString());
                            addressField.setText(profile.get("address").toString());
                        }
                        if (profile.get("goal") != null && !profile.get("goal").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("goal", profile.get("goal").toString());
                            // Server goal codes are one-based, so code 2 shows goalOptions.get(1),
                            // Muscle Gain. A code outside 1 to 3 throws and ends in the catch.
                            goalField.setText(goalOptions.get(Integer.parseInt(profile.get("goal").toString())-1));
                            goalIndex = Integer.parseInt(profile.get("goal").toString());
                        }
                        if (profile.get("intensity") != null && !profile.get("intensity").toString().contains("null")) {
                            AppController.getInstance().preferencesEditor.putString("intensity", profile.get("intensity").toString());
                            intensityField.setText(intensityOptions.get(Integer.parseInt(profile.get("intensity").toString())-1));
                            // Same one-based mapping as goal: code 1 shows Low, and intensityIndex
                            // keeps the code rather than the list position.
                            intensityIndex = Integer.parseInt(profile.get("intensity").toString());
                        }
                        // A single commit for every field put above, apart from pic, which was
                        // committed earlier.
                        AppController.getInstance().preferencesEditor.commit();
                    } else {
                        AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!",UserProfile.this);
                    }
                } catch (Exception e) {
                    AppController.logMessage("e", e.toString());
                    AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",UserProfile.this);
                }

                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Hides the form and shows the retry text in its place until a later fetch gets
                // any reply.
                parentLayout.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.VISIBLE);
                AppController.getInstance().showToast("Unable to connect !", UserProfile.this, Toast.LENGTH_SHORT);
                AppController.logMessage("error", "" + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The token is the only parameter sent.
                Map<String, String> params = new HashMap();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                AppController.logMessage("params", "" + loggedParams.toString());
                return params;
            }
        };
        // Same no-retry policy and timeout as submitProfile.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

                AppController.logMessage("error", error.toString());
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });
        AppController.logMessage("request", "send_user_request :sent");

        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * Compresses the bitmap to PNG in memory and returns the bytes as Base64 text. PNG is
     * lossless, so the quality argument of 100 has no effect. Base64.DEFAULT inserts line breaks
     * into long output, and the form encoding sends them as part of the value.
     */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Hides the soft keyboard using parentLayout's window token. Any exception is logged and
     * swallowed, so a tap on the background does not propagate an error.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) UserProfile.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(parentLayout.getWindowToken(), 0);
        } catch (Exception e) {
            AppController.logMessage("Exception", "hideSoftKeyboard" + e.toString());
        }
    }

    /**
     * Returns a new ARGB bitmap of the same size in which only a disc of the input remains. An
     * opaque circle is drawn first, then SRC_IN keeps source pixels only where the destination is
     * opaque. The radius is half the width, so a 500 by 500 input gives a disc of radius 250
     * centred at 250, 250, with transparent corners.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // Starts fully transparent so everything outside the circle stays clear after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's alpha matters, because SRC_IN replaces the circle's colour with the
        // bitmap's pixels.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Passes the picker result on to the crop screen, then turns the crop result into the profile
     * picture.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 233: photos picked, 203: cropping finished
        if (requestCode == 233 && resultCode == RESULT_OK && data != null) {
            selectedPhotos.clear();
            selectedPhotos.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
            // Only the first path is used because the picker was limited to one photo; it is
            // handed to Crop as a URI string under the extra uri.
            startActivityForResult(new Intent(this, Crop.class).putExtra("uri", Uri.parse(selectedPhotos.get(0)).toString()), 203);
        } else if (requestCode == 203) {
            // The cropped image is read from AppController.croppedImage, not from
            // the result intent.
            if (resultCode == RESULT_OK) {
                try {
                    // Scales the cropped image to exactly 500 by 500 with filtering, so
                    // toCircleBitmap gets a square input and its width-based radius fits the whole
                    // image. If croppedImage is null, createScaledBitmap throws and the catch
                    // shows the error dialog.
                    AppController.getInstance().croppedImage = Bitmap.createScaledBitmap(AppController.getInstance().croppedImage, 500, 500, true);
                    profilePicView.setImageBitmap(toCircleBitmap(AppController.getInstance().croppedImage));
                    // Set only after the image is shown, which submitProfile relies on when it
                    // casts the view's drawable to BitmapDrawable.
                    picChanged = true;
                } catch (Exception e) {

                    AppController.logMessage("Exception", e.toString());
                    AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",UserProfile.this);
                }

            } else {

                // A cancelled crop also ends up here and shows the same dialog.
                AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",UserProfile.this);
            }
        }
    }

    /**
     * Builds the three list and date dialogs and the progress dialog, binds all views and
     * listeners, then starts the first fetch. fetchProfile shows progressDialog at once, and its
     * reply fills views and reads the option lists, so it has to remain the last call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        tryAgainView = ((TextView) findViewById(R.id.tryAgain));
        goalDialog = new Dialog(UserProfile.this, android.R.style.Theme_Holo_Dialog);
        // On a dialog, requestWindowFeature must come before setContentView or Android throws; the
        // other two dialogs keep the same order.
        goalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        goalDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        goalDialog.setContentView(R.layout.list_popup_light);
        intensityDialog = new Dialog(UserProfile.this, android.R.style.Theme_Holo_Dialog);
        intensityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        intensityDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        intensityDialog.setContentView(R.layout.list_popup_light);
        // Filled before the adapters are built and before fetchProfile, whose reply indexes into
        // these lists.
        goalOptions.add("Weight loss");
        goalOptions.add("Muscle Gain");
        goalOptions.add("Core Strength");
        intensityOptions.add("Low");
        intensityOptions.add("Medium");
        intensityOptions.add("High");
        intensityListView=(ListView)intensityDialog.findViewById(R.id.popup_listView);
        intensityAdapter=new ArrayAdapter(UserProfile.this,R.layout.custome_simple_list_item_light,intensityOptions);
        intensityListView.setAdapter(intensityAdapter);
        intensityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position is zero-based; adding one stores the server's one-based code, so High
                // at position 2 becomes 3.
                intensityIndex = position;
                intensityIndex++;
                intensityField.setText(intensityOptions.get(position));
                intensityDialog.dismiss();
            }
        });
        goalListView=(ListView)goalDialog.findViewById(R.id.popup_listView);
        goalAdapter=new ArrayAdapter(UserProfile.this,R.layout.custome_simple_list_item_light,goalOptions);
        goalListView.setAdapter(goalAdapter);
        goalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                goalIndex = position;
                goalIndex++;
                goalField.setText(goalOptions.get(position));
                goalDialog.dismiss();
            }
        });

        // Created before fetchProfile runs, because that call shows it straight away.
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        datePickerDialog = new Dialog(this);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        datePickerDialog.setContentView(R.layout.date_picker);
        cancelButton = (TextView) datePickerDialog.findViewById(R.id.cancel);
        okButton = (TextView) datePickerDialog.findViewById(R.id.ok);
        datePicker = (DatePicker) datePickerDialog.findViewById(R.id.datePicker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Profile");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        profilePicView = (ImageView) findViewById(R.id.profile_pic);
        nameField = (EditText) findViewById(R.id.name);
        genderGroup = (RadioGroup) findViewById(R.id.gender);
        maleButton = (RadioButton) findViewById(R.id.male);
        femaleButton = (RadioButton) findViewById(R.id.female);
        dobField = (EditText) findViewById(R.id.dob);
        emailField = (EditText) findViewById(R.id.email);
        phoneView = (TextView) findViewById(R.id.phone);
        addressField = (EditText) findViewById(R.id.address);
        weightField = (EditText) findViewById(R.id.weight);
        heightField = (EditText) findViewById(R.id.height);
        weightUnitsView = (TextView) findViewById(R.id.weight_units);
        goalField = (EditText) findViewById(R.id.goal);
        intensityField = (EditText) findViewById(R.id.intensity);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        updateButton = (Button) findViewById(R.id.update);
        // After start-up, these two listeners are the only code that writes gender. Unchecking
        // does nothing, because checking the other button supplies the new value.
        maleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.logMessage("onCheckedChanged", "male" + isChecked);
                if (isChecked) {
                    gender = "M";

                }
            }
        });
        femaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.logMessage("onCheckedChanged", "female" + isChecked);
                if (isChecked) {
                    gender = "F";

                }
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order and stop at the first empty or unset value with one
                // toast; submitProfile runs only when every check passes.
                if (nameField.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Name", Toast.LENGTH_SHORT).show();
                }
                else if (goalIndex == -1) {
                    Toast.makeText(UserProfile.this, "Select Goal ", Toast.LENGTH_SHORT).show();
                }
                else if (intensityIndex == -1) {
                    Toast.makeText(UserProfile.this, "Select Intensity ", Toast.LENGTH_SHORT).show();
                }
                else if (dobField.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Birthday ", Toast.LENGTH_SHORT).show();
                } else if (heightField.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Height", Toast.LENGTH_SHORT).show();
                } else if (weightField.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Weight", Toast.LENGTH_SHORT).show();
                } else if (emailField.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Email", Toast.LENGTH_SHORT).show();
                } else if (phoneView.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Phone", Toast.LENGTH_SHORT).show();
                } else if (addressField.getText().toString().length() == 0) {
                    Toast.makeText(UserProfile.this, "Enter Address", Toast.LENGTH_SHORT).show();
                } else {
                    submitProfile();
                }
            }
        });
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        goalField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goalDialog.show();
            }
        });
        intensityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intensityDialog.show();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.dismiss();
                // getInstance starts from the current moment, so the stored timestamp is the
                // picked day at the current time of day, not midnight.
                Calendar calendar = Calendar.getInstance();
                // DatePicker and Calendar both number months from zero, so the month passes
                // through unchanged; only the displayed text adds one.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                birthTimestamp = new Timestamp(calendar.getTime().getTime());
                AppController.logMessage("date", datePicker.getDayOfMonth() + " " + datePicker.getMonth() + " " + datePicker.getYear());
                AppController.logMessage("ts", "" + birthTimestamp.getTime() / 1000);
                // Month index 2 is shown as 3, and day and month are not zero-padded, unlike dates
                // formatted by dateFormat.
                dobField.setText(datePicker.getDayOfMonth() + "/" + (datePicker.getMonth() + 1) + "/" + datePicker.getYear());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.dismiss();
            }
        });

        // Tapping the picture starts the chain of permission check, picker and crop that ends in
        // onActivityResult.
        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermissions();
            }
        });
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        // Only the label switches between kg and lbs. The number already in weightField stays as
        // typed, and submitProfile converts it when the label reads lbs.
        weightUnitsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weightUnitsView.getText().toString().contains("kg")) {
                    weightUnitsView.setText("lbs");
                } else {
                    weightUnitsView.setText("kg");
                }
            }
        });
        // The phone number cannot be edited here; tapping it shows a dialog offering to compose an
        // email through any app that handles mailto.
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(UserProfile.this);

                builder
                        .setMessage("Please write to us at care@vitalo.example if you want to change your phone number")
                        .setCancelable(false)
                        .setPositiveButton("SEND EMAIL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:care@vitalo.example"));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Vitalo Android User");
                                    // The body ends with the name and phone saved in preferences,
                                    // which are empty strings if not yet stored.
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi\n\nType your query here\n\nThanks\n" + AppController.getInstance().preferences.getString("name","")+"\n"+ AppController.getInstance().preferences.getString("ph",""));
                                    UserProfile.this.startActivity(emailIntent);

                                } catch (ActivityNotFoundException e) {

                                    AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!",UserProfile.this);
                                }
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("Message");

                alertDialog.show();
            }
        });
        // Retry path after a failed fetch; the non-cancelable progress dialog covers the screen
        // while the new request runs.
        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchProfile();
            }
        });
        // The profile is fetched each time the activity is created.
        fetchProfile();
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, closes this screen; other items get the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
