/*
 * Lists the diet charts for one workout and opens a chosen chart's link in a Chrome custom tab.
 * onCreate builds the banner ad, the list adapter and the progress dialog, and reads the intent
 * extras. It then calls requestDietCharts, which posts the token and workout id and refills
 * chartItems from the reply. After each reply the adapter is notified. When the request fails,
 * tryAgainText is shown, and tapping it sends the request again.
 */
package com.valtezo.app;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.valtezo.app.adapter.ChartAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.NamedTriple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DietCharts extends AppCompatActivity {

    ProgressDialog progressDialog;
    ListView chartListView;
    TextView tryAgainText;

    String title,workoutId,tag;
    ChartAdapter chartAdapter;

    private AdView adView;
    LinearLayout bannerContainer;
    /**
     * Each entry holds a chart's title, subtext and link in that order. The click handler reads
     * the link as third.
     */
    ArrayList<NamedTriple> chartItems = new ArrayList<>();

    /**
     * Runs on screen start and again from tryAgainText. A reply with status true replaces the
     * whole list.
     */
    public void requestDietCharts(){
        progressDialog.show();
        AppController.logMessage("getDietCharts", "" + getResources().getString(R.string.base_url) + getResources().getString(R.string.getDietCharts));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.getDietCharts),

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // response
                        tryAgainText.setVisibility(View.GONE);
                        AppController.logMessage("response", response);
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);

                            //Check if request successful or not
                            if(jsonRootObject.getBoolean("status")) {

                                //Getting Json array from json objects
                                JSONArray chartsArray = jsonRootObject.getJSONArray("charts");

                                // Cleared only once status is true, so a false status keeps the
                                // previous list. If a chart lacks a key, the exception stops the
                                // loop and the charts added so far remain.
                                chartItems.clear();

                                for (int i = 0; i < chartsArray.length(); i++) {
                                    String title = chartsArray.getJSONObject(i).getString("title");
                                    String subtext = chartsArray.getJSONObject(i).getString("subtext");
                                    String link = chartsArray.getJSONObject(i).getString("link");
                                    chartItems.add(new NamedTriple(title, subtext, link));
                                }

                                // An empty array still leaves the list cleared, and the toast
                                // explains the blank screen.
                                if (chartsArray.length() == 0) {

                                    AppController.getInstance().showToast("No Diet Charts", DietCharts.this, Toast.LENGTH_SHORT);
                                }

                            }else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", DietCharts.this);
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", DietCharts.this);
                        }

                        // Runs after every reply, including failures, so the list redraws from
                        // whatever chartItems now holds.
                        chartAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Unlike onResponse, no dialog is shown here: the retry text and a toast
                        // appear, and the list keeps its earlier items.
                        tryAgainText.setVisibility(View.VISIBLE);
                        AppController.getInstance().showToast("Unable to connect !", DietCharts.this, Toast.LENGTH_SHORT);
                        progressDialog.dismiss();
                        AppController.logMessage("error", ""+volleyError.toString());
                    }
                }
        ) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Add your parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                // workoutId comes from the intent and is read when Volley builds the body.
                params.put("workout_id", workoutId);

                // keep the token out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                AppController.logMessage("params", ""+loggedParams.toString());
                return params;
            }

        };
        // Same shared timeout and retry count as the other requests; retry() logs and rethrows.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                AppController.logMessage("error", ""+volleyError.toString());
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return AppController.getInstance().retryCount;
            }
        });
        AppController.logMessage("request", "getDietCharts :sent");
        AppController.getInstance().requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_charts);

        adView = new AdView(this,"YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
        bannerContainer.addView(adView);

        // Each callback only logs the event and then defers to the base listener.
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.e("onAdLoaded","onAdLoaded");
                super.onAdLoaded(ad);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.e("onAdClicked","onAdClicked");
                super.onAdClicked(ad);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("onError",""+adError.getErrorMessage());
                super.onError(ad, adError);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.e("onLoggingImpression","onLoggingImpression");
                super.onLoggingImpression(ad);
            }
        });

        AppController.getInstance().showAdInLayout(adView,bannerContainer);


        tryAgainText = (TextView) findViewById(R.id.tryAgain);
        chartListView = (ListView) findViewById(R.id.diet_chart_listView);

        // The adapter is built over chartItems, and the response handler notifies it after
        // changing that list.
        chartAdapter = new ChartAdapter(this,chartItems);

        chartListView.setAdapter(chartAdapter);

        workoutId = getIntent().getStringExtra("workout_id");
        title = getIntent().getStringExtra("title");
        tag = getIntent().getStringExtra("tag");


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Diet Charts");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressDialog = new AnimatedProgressDialog(
                this,
                R.style.CustomDialogTheme);

        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        chartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Builds a custom tab with the app's primary color and no page title.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(DietCharts.this,R.color.colorPrimary));
                builder.setShowTitle(false);
                CustomTabsIntent customTabsIntent = builder.build();
                // The intent is bound to the Chrome package, so the link opens there rather than
                // in a chooser or another browser, unless Chrome is missing.
                customTabsIntent.intent.setPackage("com.android.chrome");
                // The tapped row's position picks the link from chartItems.
                AppController.getInstance().openLink(DietCharts.this, customTabsIntent, Uri.parse(chartItems.get(position).third));
            }
        });

        // The retry text is shown only after a failed request, and tapping it sends the same
        // request again.
        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDietCharts();
            }
        });

        // Called last, so the adapter, progress dialog and workoutId used by the listeners and
        // getParams already exist.
        requestDietCharts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The banner ad is destroyed before the activity's own teardown.
        adView.destroy();
        super.onDestroy();
    }
}
