/*
 * Shows one gym's details in a collapsing-toolbar screen, filled from one of two sources chosen by
 * the intent's "type" extra. For a Places result, PlaceDetailsTask fetches the place JSON on a
 * background thread into placeJson, then fills the views on the UI thread. For a listed gym,
 * loadGymDetails posts to the app's backend through the shared Volley queue and fills the same
 * views plus tags, plan rows and a premium badge. Both paths refill galleryImages, the list handed
 * to the gallery adapter, and record latitude, longitude and phone, which the address tap and the
 * call button read later. onCreate binds every view and creates the adapter and loading dialog
 * before either load starts.
 */
package com.valtezo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.valtezo.app.adapter.GymGalleryAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.ActivityTypes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class GymDetails extends AppCompatActivity {
    /**
     * Fetches Places details in doInBackground and renders them in onPostExecute. The two steps
     * pass data through the placeJson field, not through the task result, which is always an empty
     * string.
     */
    private class PlaceDetailsTask extends AsyncTask {
        /**
         * Requests only the listed fields (address, geometry, name, photos, phone, hours, website)
         * for placeId. It reads the whole body into one string and parses it into placeJson. On
         * any failure placeJson keeps its previous value, which is null on first use.
         */
        protected String fetchPlaceDetails(String... urls) {
            URL url;
            try {
                url = new URL(getString(R.string.places_api) + "details/json?placeid="
                        + placeId + "&fields=formatted_address,geometry,name,photo,formatted_phone_number,opening_hours,website&key="
                        + getResources().getString(R.string.google_place_search_key));
                // Logs the request URL without the field list and key.
                AppController.logMessage("url",
                        getString(R.string.places_api) + "details/json?placeid="
                                + placeId);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer stringBuffer = new StringBuffer();
                String line = "";
                // readLine drops the line breaks, and the JSON parser does not need them.
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                placeJson = new JSONObject(stringBuffer.toString());
                AppController.logMessage("googleResponse", placeJson.toString());
                reader.close();
            } catch (Exception e) {
                AppController
                        .getInstance()
                        .showMessageDialog(
                                "Something went wrong. Please try again later!",
                                GymDetails.this);
            }
            return "";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are cast to String[], but fetchPlaceDetails ignores them and takes the
            // place id from the placeId field.
            return this.fetchPlaceDetails((String[]) params);
        }

        /**
         * Name, address and coordinates are required. If "result" or any of them is absent, or
         * placeJson is still null after a failed fetch, the outer catch shows the error dialog.
         * Each optional field sits in its own try, so a missing one only hides its own row.
         */
        protected void showPlaceDetails(String result) {
            super.onPostExecute(result);
            try {
                JSONObject resultObject = placeJson.getJSONObject("result");
                nameView.setText(resultObject.get("name").toString());
                addressView.setText(resultObject.get("formatted_address").toString());
                // Kept as strings so the address tap can build a maps link. They stay "" until
                // this point, which keeps that tap inert.
                latitude = resultObject.getJSONObject("geometry").getJSONObject("location").get("lat").toString();
                longitude = resultObject.getJSONObject("geometry").getJSONObject("location").get("lng").toString();
                try {
                    // With no phone number the call button is hidden and phone stays null.
                    phone = resultObject.get("formatted_phone_number").toString();
                } catch (Exception e) {
                    AppController.logMessage("ExceptionA", e.toString());
                    fab.setVisibility(View.GONE);
                }
                try {
                    websiteView.setText(resultObject.get("website").toString());
                } catch (Exception e) {
                    AppController.logMessage("Exception", e.toString());
                    websiteLayout.setVisibility(View.GONE);
                }
                try {
                    // Turns the weekday_text array into one line per day by stripping JSON syntax.
                    // ["Mon: 9-5","Tue: closed"] loses its brackets, the "," between entries
                    // becomes a newline, and the remaining quotes are removed, leaving Mon: 9-5
                    // and Tue: closed on separate lines.
                    String timings = resultObject.getJSONObject("opening_hours").getJSONArray("weekday_text").toString()
                            .replace("[", "")
                            .replace("]", "")
                            .replace("\",\"", "\n")
                            .replace("\"","");
                    timingsView.setText(timings);
                } catch (Exception e) {
                    AppController.logMessage("Exception", e.toString());
                    timingsLayout.setVisibility(View.GONE);
                }
                try {
                    JSONArray photos = resultObject.getJSONArray("photos");
                    // Cleared before refilling so a reload does not repeat images.
                    galleryImages.clear();
                    // The first photo, at width 400, becomes the header image. An empty or missing
                    // photos array throws here and hides the whole gallery row.
                    Glide.with(GymDetails.this).load(getString(R.string.places_api) + "photo?maxwidth=400&photoreference="
                            + photos.getJSONObject(0).get("photo_reference")
                            + "&key=" + getResources().getString(R.string.google_place_search_key)).into(expandedImage);
                    AppController.logMessage("firstImage",photos.getJSONObject(0).get("photo_reference").toString());
                    // Every photo, including the first, is added to the gallery as a 250-wide
                    // thumbnail URL.
                    for (int i = 0; i < photos.length(); i++) {
                        galleryImages.add(getString(R.string.places_api) + "photo?maxwidth=250&photoreference="
                                + photos.getJSONObject(i).get("photo_reference")
                                + "&key=" + getResources().getString(R.string.google_place_search_key));
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    AppController.logMessage("Exception", e.toString());
                    galleryLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                AppController.logMessage("ExceptionC", e.toString());
                AppController
                        .getInstance()
                        .showMessageDialog(
                                "Something went wrong. Please try again later!",
                                GymDetails.this);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            showPlaceDetails((String) result);
        }
    }

    /**
     * Posts the place id and the stored session token as a form, then fills the screen from the
     * JSON reply, which carries status, baseUrl, details, gallery and offers. The loading dialog
     * is shown first and is dismissed in both the response and the error listener.
     */
    private void loadGymDetails() {
        loadingDialog.show();
        AppController.logMessage("getGymDetails",getResources().getString(R.string.base_url) + getResources().getString(R.string.getGymDetails));
        StringRequest gymDetailsRequest = new StringRequest(
                Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getGymDetails),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        try {
                            JSONObject responseObject = new JSONObject(
                                    response);
                            // Image paths in details and gallery are relative and get this baseUrl
                            // as a prefix. It is read before status is checked, so a reply without
                            // it goes to the catch below.
                            String baseUrl = responseObject.get("baseUrl").toString();
                            if (responseObject.getBoolean("status")) {
                                JSONObject details = responseObject.getJSONObject("details");
                                nameView.setText(details.get("name").toString());
                                addressView.setText(details.get("address").toString());
                                latitude = details.get("lat").toString();
                                longitude = details.get("lng").toString();
                                Glide.with(GymDetails.this)
                                        .load(baseUrl +
                                                details.get("pic").toString())
                                        .into(expandedImage);
                                phone = details.get("ph").toString();
                                emailView.setText(details.get("email").toString());
                                websiteView.setText(details.get("website").toString());
                                detailsView.setText(details.get("description").toString());
                                // timings is itself a JSON array encoded as a string, with one
                                // object per day holding isActive, timeFrom and timeTill.
                                String timingsString = details.get("timings").toString();
                                AppController.logMessage("timings",timingsString);
                                // An empty string leaves the timings view as it was laid out.
                                if(timingsString == null || timingsString.isEmpty()) {
                                } else {
                                    JSONArray timingsArray = new JSONArray(timingsString);
                                    StringBuffer sb = new StringBuffer();
                                    for (int i = 0; i < timingsArray.length(); i++) {
                                        JSONObject dayObject = timingsArray.getJSONObject(i);
                                        // Entry i is labelled with dayNames[i], so entries follow
                                        // the order of the days resource. An entry beyond that
                                        // resource's length throws and lands in the catch.
                                        sb.append(dayNames[i] + ": ");
                                        if (dayObject.getBoolean("isActive")) {
                                            sb.append(dayObject.getString("timeFrom"));
                                            sb.append(" - ");
                                            sb.append(dayObject.getString("timeTill"));
                                        } else {
                                            sb.append("Closed");
                                        }
                                        sb.append("\n");
                                    }
                                    timingsView.setText(sb.toString());
                                }
                                // offering is a pipe-separated list of indexes into featureNames;
                                // for example "2|5" gives the tags featureNames[2] and
                                // featureNames[5]. The pipe is escaped because split takes a
                                // regular expression. An empty string skips the block and leaves
                                // the tags unset.
                                if(details.get("offering").toString().length() != 0) {
                                    featureIds = new LinkedList<String>(Arrays.asList(details.get("offering").toString().split("\\|")));
                                    String[] tags = new String[featureIds.size()];
                                    for (int i = 0; i < featureIds.size(); i++) {
                                        // A non-numeric or out-of-range index throws and is
                                        // reported by the catch below.
                                        tags[i] = featureNames[Integer.parseInt(featureIds.get(i))];
                                    }
                                    featuresTags.setTags(tags);
                                }
                                // Uses the same encoding as offering, indexing paymentNames.
                                if(details.get("payment").toString().length() != 0) {
                                    paymentIds = new LinkedList<String>(Arrays.asList(details.get("payment").toString().split("\\|")));
                                    String[] paymentTagNames = new String[paymentIds.size()];
                                    for (int i = 0; i < paymentIds.size(); i++) {
                                        paymentTagNames[i] = paymentNames[Integer.parseInt(paymentIds.get(i))];
                                    }
                                    paymentTags.setTags(paymentTagNames);
                                }
                                // Only the exact string "1" shows the badge; any other value
                                // leaves its layout visibility unchanged.
                                if(details.get("premium").toString().equals("1")) {
                                    premiumBadge.setVisibility(View.VISIBLE);
                                }
                                JSONArray gallery = responseObject.getJSONArray("gallery");
                                // Cleared first so the list holds only this response's images; the
                                // adapter is notified after the plans are built.
                                galleryImages.clear();
                                for(int i=0;i<gallery.length();i++) {
                                    galleryImages.add(baseUrl + gallery.getJSONObject(i).get("image").toString());
                                }
                                // Checks that the raw value is non-empty before reading it as an
                                // array. An empty array still passes and adds no rows.
                                if(responseObject.get("offers").toString().length() != 0) {
                                    JSONArray offers = responseObject.getJSONArray("offers");
                                    LayoutInflater inflater = getLayoutInflater();
                                    String rs = getString(R.string.rs);
                                    for(int i=0;i<offers.length();i++) {
                                        JSONObject plan = offers.getJSONObject(i);
                                        // Each offer inflates its own row, which is appended to
                                        // plansLayout.
                                        View planView = inflater.inflate(R.layout.gym_plan_row, null);
                                        TextView planNametv = (TextView) planView.findViewById(R.id.name);
                                        TextView planTimetv = (TextView) planView.findViewById(R.id.duration);
                                        TextView planPricetv = (TextView) planView.findViewById(R.id.price);
                                        TextView planOffertv = (TextView) planView.findViewById(R.id.offer);
                                        planNametv.setText(plan.get("name").toString());
                                        // The regular price is drawn struck through, with the
                                        // offer price beside it, both as rs + amount + "/-". For
                                        // example, price 1500 and offer 1200 show 1500 crossed out
                                        // next to 1200.
                                        planPricetv.setText(rs + " " + plan.get("price").toString() + "/-");
                                        planPricetv.setPaintFlags(planPricetv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                        planOffertv.setText(rs + " " + plan.get("offer").toString() + "/-");
                                        planTimetv.setText(plan.get("duration").toString() + " " + plan.get("unit").toString());
                                        // The plan token rides on the view's tag, so the click
                                        // listener can pass it to QRCode as the "token" extra.
                                        planView.setTag(plan.get("token").toString());
                                        planView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AppController.logMessage("onClick","gym_plan_row");
                                                startActivity(new Intent(GymDetails.this,QRCode.class)
                                                .putExtra("token",v.getTag().toString()));
                                            }
                                        });
                                                plansLayout.addView(planView);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                AppController
                                        .getInstance()
                                        .showMessageDialog(
                                                "Something went wrong. Please try again later!",
                                                GymDetails.this);
                            }
                        } catch (Exception e) {
                            // Appends each stack frame to the exception text so the log holds the
                            // whole trace.
                            String errorString = e.toString();
                            for(int i = 0;i<e.getStackTrace().length;i++) {
                                errorString += "\n" + e.getStackTrace()[i];
                            }
                            AppController.logMessage("e", errorString);
                            AppController
                                    .getInstance()
                                    .showMessageDialog(
                                            "Something went wrong, Please try later !",
                                            GymDetails.this);
                        }
                        // Runs after success and after a caught parse failure alike, so the dialog
                        // closes for every response that arrives.
                        loadingDialog.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            // Network failures and error replies land here; the dialog is closed before the error
            // dialog is shown.
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                adapter.notifyDataSetChanged();
                AppController.logMessage("error", error.toString() + "");
                AppController.getInstance().showErrorDialog(error, GymDetails.this);
            }
        }
        ) {
            // Declares the body as form-encoded to match the fields from getParams.
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Falls back to an empty token when none is stored.
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("id", placeId);
                AppController.logMessage("params", "id=" + placeId);
                return params;
            }
        };
        // Makes one attempt with a 5-second timeout. retry rethrows the error at once, so Volley
        // hands it straight to the error listener instead of trying again.
        gymDetailsRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000; // 5 seconds.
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
        AppController.logMessage("request", "getGymDetails :sent");
        AppController.getInstance().requestQueue.add(gymDetailsRequest);
    }

    /**
     * The toolbar's up arrow closes this screen.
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

    /**
     * Asks for CALL_PHONE through Dexter and dials phone directly once it is granted. After a
     * permanent denial the system prompt no longer appears, so the dialog offers a jump to this
     * app's settings page. After an ordinary denial, Grant calls this method again to re-ask.
     */
    private void requestCallPermission() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CALL_PHONE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    AppController.logMessage("current_ph", phone);
                    // Lint's missing-permission check is suppressed because this branch runs only
                    // when the report says the permission is granted.
                    @SuppressLint("MissingPermission") Intent i = new Intent(Intent.ACTION_CALL);
                    i.setData(Uri.parse("tel:" + phone));
                    startActivity(i);
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GymDetails.this);
                    builder.setTitle("Permission");
                    builder.setMessage("Gymora needs PHONE CALL permission to place the call");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", GymDetails.this.getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 1);
                            Toast.makeText(getBaseContext(), "Go to Permissions to Grant PHONE", Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GymDetails.this);
                    builder.setTitle("Permission");
                    builder.setMessage("Gymora needs PHONE CALL permission to place the call");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestCallPermission();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {token.continuePermissionRequest();}
        }).check();
    }

    /**
     * Chooses the data source in onCreate; a value matching neither ActivityTypes constant loads
     * nothing.
     */
    int type;
    String placeId = "";
    /**
     * Written by PlaceDetailsTask's background step and read in its post-execute step.
     */
    JSONObject placeJson;
    TextView detailsView;
    TextView nameView;
    TextView addressView;
    ImageView barcodeView;
    ProgressBar qrProgress;
    ImageView expandedImage;
    ImageView premiumBadge;
    ProgressDialog loadingDialog;
    String[] dayNames;
    TextView websiteView;
    TextView emailView;
    TextView timingsView;
    FloatingActionButton fab;
    TagGroup featuresTags;
    TagGroup paymentTags;
    List<String> featureIds;
    List<String> paymentIds;
    /**
     * Label arrays loaded in onCreate. The indexes into featureNames and paymentNames come from
     * the backend's offering and payment strings.
     */
    String[] featureNames;
    String[] paymentNames;
    /**
     * Created here and passed to the adapter in onCreate. Both loaders clear and refill it, then
     * call notifyDataSetChanged.
     */
    ArrayList<String> galleryImages = new ArrayList<>();
    LinearLayout paymentLayout;
    LinearLayout detailsLayout;
    LinearLayout featuresLayout;
    LinearLayout emailLayout;
    LinearLayout websiteLayout;
    LinearLayout timingsLayout;
    LinearLayout galleryLayout;
    LinearLayout plansLayout;
    GymGalleryAdapter adapter;
    /**
     * Empty until a load succeeds; the address tap ignores clicks while either value is empty.
     */
    String latitude = "";
    String longitude = "";
    /**
     * Null until a load provides a number; the call button checks this before asking for
     * permission.
     */
    String phone;
    Dialog qrDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_details);
        // Defaults to 0 when the extra is absent.
        type = getIntent().getIntExtra("type", 0);
        featureNames = getResources().getStringArray(R.array.featuresNames);
        paymentNames = getResources().getStringArray(R.array.paymentsNames);
        dayNames = getResources().getStringArray(R.array.days);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // QR code popup
        qrDialog = new Dialog(this);
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        qrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qrDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qrDialog.setContentView(R.layout.qr_popup);
        qrProgress = (ProgressBar) qrDialog.findViewById(R.id.qr_loading);
        barcodeView = (ImageView) qrDialog.findViewById(R.id.barcode_iv);




        premiumBadge = (ImageView) findViewById(R.id.premium);
        expandedImage = (ImageView) findViewById(R.id.expandedImage);
        nameView = (TextView) findViewById(R.id.name);
        addressView = (TextView) findViewById(R.id.address);
        detailsView = (TextView) findViewById(R.id.details);
        websiteView = (TextView) findViewById(R.id.website);
        emailView = (TextView) findViewById(R.id.email);
        timingsView = (TextView) findViewById(R.id.timings);
        detailsLayout = (LinearLayout) findViewById(R.id.detailsLinearLayout);
        paymentLayout = (LinearLayout) findViewById(R.id.paymentLinearLayout);
        featuresLayout = (LinearLayout) findViewById(R.id.featuresLinearLayout);
        emailLayout = (LinearLayout) findViewById(R.id.emailLinearLayout);
        websiteLayout = (LinearLayout) findViewById(R.id.websiteLinearLayout);
        timingsLayout = (LinearLayout) findViewById(R.id.timingsLinearLayout);
        galleryLayout = (LinearLayout) findViewById(R.id.galleryLinearLayout);
        plansLayout = (LinearLayout) findViewById(R.id.plansLinearLayout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // One span with horizontal orientation gives a single scrolling row of thumbnails.
        GridLayoutManager galleryLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
        galleryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(galleryLayoutManager);
        adapter = new GymGalleryAdapter(this,
                galleryImages,type);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Not cancelable, so the user cannot dismiss it while a request is running.
        loadingDialog = new AnimatedProgressDialog(GymDetails.this, R.style.CustomDialogTheme);
        loadingDialog.setTitle("Please Wait");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        // Must be set before the load at the end of this method, which reads it for the request
        // URL or form.
        placeId = getIntent().getStringExtra("id");
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Shows the title only when the bar is fully collapsed. verticalOffset runs from 0 down to
        // minus the total scroll range, so with a range of 400 an offset of -400 sums to 0 and
        // shows "Studio Details". isShow makes the blank title reset once on expanding instead of
        // on every scroll step.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The range is read on the first callback, after the bar has been laid out, and
                // cached.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle("Studio Details");
                    isShow = true;
                } else if(isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });

        featuresTags = (TagGroup) findViewById(R.id.features);
        paymentTags = (TagGroup) findViewById(R.id.payment);
        // The tags are display-only.
        featuresTags.setClickable(false);
        paymentTags.setClickable(false);
        featuresTags.setFocusable(false);
        paymentTags.setFocusable(false);

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a load has supplied coordinates.
                if(latitude.isEmpty() || longitude.isEmpty()) {

                } else {
                    // Opens directions to the stored coordinates, e.g. daddr=12.97,77.59, in
                    // whichever app handles the link.
                    String uri = "https://www.google.com/maps?daddr=" + latitude + "," + longitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    startActivity(intent);
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // phone stays null while the details have not loaded: there is no number to call.
                if (phone != null) requestCallPermission();
            }
        });

        // Places results have no payment, features, description, email or plans, so those rows are
        // hidden before the task starts.
        if (type == ActivityTypes.GOOGLE_PLACE) {
            paymentLayout.setVisibility(View.GONE);
            featuresLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            plansLayout.setVisibility(View.GONE);
            // The empty array only satisfies execute; the task reads placeId instead.
            new PlaceDetailsTask().execute(new String[]{});
        } else if (type == ActivityTypes.LISTED_GYM) {
            loadGymDetails();
        }
    }
}
