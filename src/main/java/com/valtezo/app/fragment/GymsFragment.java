/*
 * Shows a city's listed gyms followed by nearby gyms from a places search, plus a banner of
 * featured gyms. onCreateView starts two independent loads. loadGyms sends a Volley POST whose
 * callbacks fill bannerItems and listedGyms, and NearbyPlacesTask fetches places JSON in the
 * background and fills nearbyPlaces on the main thread. Both paths raise the shared finishedLoads
 * counter, and whichever one brings it to 2 copies listedGyms and then nearbyPlaces into gyms,
 * refreshes the adapter and dismisses the blocking dialog. The try-again view resets the counter
 * and both lists before starting both loads again.
 */
package com.valtezo.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ymex.widget.banner.Banner;

import com.bumptech.glide.Glide;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.valtezo.app.AppController;
import com.valtezo.app.GymDetails;
import com.valtezo.app.R;
import com.valtezo.app.adapter.GymAdapter;
import com.valtezo.app.banner.BannerItem;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.WorkoutEntry;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class GymsFragment extends Fragment {
    /**
     * Copied from the "param1" and "param2" arguments in onCreate when arguments are present.
     */
    private String firstParam;
    private String secondParam;

    ListView gymsListView;
    /**
     * Entries shown by the adapter; rebuilt in place from listedGyms and nearbyPlaces each time
     * both loads have finished.
     */
    ArrayList<WorkoutEntry> gyms = new ArrayList<>();
    /**
     * Gyms from the city request; premium entries are inserted at the front, so they lead the
     * merged list.
     */
    ArrayList<WorkoutEntry> listedGyms = new ArrayList<>();
    /**
     * Gyms from the places search, appended after all of listedGyms in the merged list.
     */
    ArrayList<WorkoutEntry> nearbyPlaces = new ArrayList<>();
    GymAdapter adapter;
    Banner banner;
    ProgressDialog progressDialog;
    TextView tryAgainView;

    // Counts finished loads; the list is built once both the gyms request and the places lookup are done.
    int finishedLoads = 0;

    /**
     * Banner data in banner position order; bindView and the image click listener both index it by
     * the position the banner passes in.
     */
    ArrayList<BannerItem> bannerItems = new ArrayList<>();

    /**
     * Feature labels indexed by the numeric codes in each gym's "offering" field.
     */
    String[] featureNames;

    /**
     * Written by fetchPlacesJson on the background thread and read by handlePlacesResponse after
     * the fetch returns; it stays null until a fetch succeeds.
     */
    JSONObject placesResponse;

    public GymsFragment() {

        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnGymSelectedListener or attaching throws; the
        // reference itself is not kept.
        if (!(context instanceof OnGymSelectedListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }



    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnGymSelectedListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both params stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_studios, container, false);

        tryAgainView = (TextView) view.findViewById(R.id.tryAgain);

        // Loaded before either request starts, since the gyms parser indexes this array when a
        // reply arrives.
        featureNames = getResources().getStringArray(R.array.featuresNames);

        banner = (Banner) view.findViewById(R.id.banner);
        // createView inflates a fresh more_slider page for each position, and bindView then fills
        // it.
        banner.setOrientation(Banner.HORIZONTAL);
        banner.createView(
                new cn.ymex.widget.banner.callback.CreateViewCallBack() {
                    @Override
                    public View createView(Context context, ViewGroup parent, int position) {
                        return LayoutInflater.from(context).inflate(R.layout.more_slider, null);
                    }
                }
        ).bindView(new cn.ymex.widget.banner.callback.BindViewCallBack<View, BannerItem>() {
            @Override
            public void bindView(View view, BannerItem item, int position) {
                // Loads the image for this position and stores the position as a string tag so the
                // click listener can find the matching BannerItem.
                AppController.logMessage("bindView", position + " " + bannerItems.get(position).getImageUrl());
                ImageView bannerImage = (ImageView) view.findViewById(R.id.more_slider_image);
                Glide.with(GymsFragment.this.getActivity()).load(bannerItems.get(position).getImageUrl()).into(bannerImage);
                // The tag carries the position into onClick, which parses it back; tag "2" opens
                // the gym id held by bannerItems.get(2).
                bannerImage.setTag("" + position);

                bannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the details screen as a listed gym, identified by the banner's
                        // gym_id.
                        Intent i = new Intent(getActivity(), GymDetails.class);
                        i.putExtra("id", bannerItems.get(Integer.parseInt(view.getTag().toString())).gymId);
                        i.putExtra("type", ActivityTypes.LISTED_GYM);
                        startActivity(i);
                    }
                });
            }
        });

        // Non-cancelable, so the back key cannot close it while the loads run.
        progressDialog = new AnimatedProgressDialog(getActivity(), R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        gymsListView = (ListView) view.findViewById(R.id.gymsListView);

        // The adapter holds this same gyms list object, so later clear and add calls on gyms show
        // up once notifyDataSetChanged is called.
        adapter = new GymAdapter(getActivity(), gyms);
        gymsListView.setAdapter(adapter);



        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the two-load count so the merge waits for both new results, and drops
                // the earlier results so the reloads do not add them a second time.
                finishedLoads = 0;
                listedGyms.clear();
                nearbyPlaces.clear();
                loadGyms();
                new NearbyPlacesTask().execute(new String[]{""});
            }
        });

        // The dialog is not cancelable and is dismissed only by the merge, once finishedLoads
        // reaches 2.
        progressDialog.show();
        loadGyms();
        // The argument has no effect, since fetchPlacesJson reads the URL that onPreExecute
        // builds.
        new NearbyPlacesTask().execute(new String[]{""});

        return view;
    }




    /**
     * Requests the city's gyms and banners. Success and failure each raise finishedLoads once,
     * so the merge can run either way.
     */
    public void loadGyms() {
        AppController.logMessage("getGymsOfCity", getResources().getString(R.string.base_url) + getResources().getString(R.string.getGymsOfCity));

        // Form-encoded POST to base_url plus the getGymsOfCity path; the body comes from getParams
        // below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getGymsOfCity),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);

                        // Any reply hides the retry view, and finishedLoads rises before parsing,
                        // so a malformed body still lets the merge run.
                        tryAgainView.setVisibility(View.GONE);
                        finishedLoads++;
                        try {
                            JSONObject mainObject = new JSONObject(response);
                            // A false status shows a dialog but still falls through to the merge
                            // check below.
                            if (mainObject.getBoolean("status")) {
                                // Relative banner image and gym pic paths in the reply are
                                // prefixed with this value.
                                String baseUrl = mainObject.get("baseUrl").toString();

                                JSONArray bannersArray = mainObject.getJSONArray("banners");
                                // Cleared first so that a reload replaces the banners instead of
                                // appending to them.
                                bannerItems.clear();

                                for (int i = 0; i < bannersArray.length(); i++) {
                                    bannerItems.add(new BannerItem(
                                            baseUrl + bannersArray.getJSONObject(i).get("image").toString(),
                                            bannersArray.getJSONObject(i).get("gym_id").toString(),
                                            "", ""
                                            ));
                                }

                                banner.execute(bannerItems);


                                // An empty "gyms" value means no gyms; any other value must be an
                                // array, or getJSONArray throws into the outer catch.
                                if(!mainObject.get("gyms").toString().isEmpty()) {
                                    JSONArray gymsArray = mainObject.getJSONArray("gyms");

                                    for (int i = 0; i < gymsArray.length(); i++) {
                                        String id = gymsArray.getJSONObject(i).get("id").toString();
                                        String name = gymsArray.getJSONObject(i).get("name").toString();
                                        String address = gymsArray.getJSONObject(i).get("address").toString();
                                        try {
                                            // Keeps the third-last and second-last comma-separated
                                            // parts: "1 Road, Area, City, Region, 00000" splits
                                            // into five parts and becomes "City,  Region", because
                                            // the second part is not trimmed and keeps its leading
                                            // space. With fewer than three parts the index goes
                                            // negative, the exception is logged and the full
                                            // address is kept.
                                            String addressList[] = address.split(",");
                                            int length = addressList.length;
                                            address = addressList[length - 3].trim() + ", " + addressList[length - 2] ;
                                        } catch (Exception e) {
                                            AppController.logMessage("ExceptionA1", e.toString());
                                            String stackTrace = e.toString();
                                            for (int j = 0; j < e.getStackTrace().length; j++) {
                                                stackTrace += "\n" + e.getStackTrace()[j];
                                            }
                                            AppController.logMessage("eA", stackTrace);

                                        }
                                        String pic = baseUrl + gymsArray.getJSONObject(i).get("pic").toString();
                                        AppController.logMessage("studioPic", pic);
                                        List<String> offeringList = null;
                                        // "offering" is a pipe-separated list of indexes into
                                        // featureNames, so "0|3" becomes the labels at 0 and 3,
                                        // stored as the list text "[x, y]"; an empty value gives
                                        // "". A code that is not a number or is out of range
                                        // throws into the outer catch, ending the loop.
                                        if (gymsArray.getJSONObject(i).get("offering").toString().length() != 0) {
                                            offeringList = new LinkedList<>(Arrays.asList(gymsArray.getJSONObject(i).get("offering").toString().split("\\|")));
                                            for (int k = 0; k < offeringList.size(); k++) {
                                                offeringList.set(k, featureNames[Integer.parseInt(offeringList.get(k))]);
                                            }
                                        }
                                        String offerings = offeringList == null ? "" : offeringList.toString();
                                        // getInt throws if "premium" is missing or not numeric,
                                        // which also ends the loop through the outer catch.
                                        int isPremium = gymsArray.getJSONObject(i).getInt("premium");

                                        int type = ActivityTypes.LISTED_GYM;
                                        // Premium entries go to index 0, so they end up first in
                                        // reverse arrival order: premium A, plain B, premium C are
                                        // stored as C, A, B.
                                        if (isPremium == 1)
                                            listedGyms.add(0, new WorkoutEntry(id, name, address, pic, isPremium, offerings, type));
                                        else
                                            listedGyms.add(new WorkoutEntry(id, name, address, pic, isPremium, offerings, type));

                                    }
                                }
                            } else {
                                AppController.getInstance().showMessageDialog("A Something went wrong. Please try again later!", getActivity());
                            }
                        } catch (Exception e) {
                            // Reached by any JSON error in the reply; gyms parsed before the error
                            // stay in listedGyms and are still merged below.
                            String stackTrace = e.toString();
                            for (int i = 0; i < e.getStackTrace().length; i++) {
                                stackTrace += "\n" + e.getStackTrace()[i];
                            }
                            AppController.logMessage("eB", stackTrace);
                            AppController.getInstance().showMessageDialog("B Something went wrong, Please try later !", getActivity());
                        }

                        // The second load to finish does the merge: listed gyms first, then nearby
                        // places, then the dialog is released. If the places task finishes second,
                        // its own copy of this merge runs instead.
                        if (finishedLoads == 2) {
                            gyms.clear();
                            for (int i = 0; i < listedGyms.size(); i++) {
                                gyms.add(listedGyms.get(i));
                            }

                            for (int i = 0; i < nearbyPlaces.size(); i++) {
                                gyms.add(nearbyPlaces.get(i));
                            }

                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure still counts as a finished load, so the places results
                        // are shown even when this request fails.
                        finishedLoads++;
                        if (finishedLoads == 2) {
                            gyms.clear();
                            for (int i = 0; i < listedGyms.size(); i++) {
                                gyms.add(listedGyms.get(i));
                            }

                            for (int i = 0; i < nearbyPlaces.size(); i++) {
                                gyms.add(nearbyPlaces.get(i));
                            }

                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }

                        // The retry view appears only after a failure; a later successful reply
                        // hides it again.
                        tryAgainView.setVisibility(View.VISIBLE);
                        AppController.getInstance().showToast("Unable to connect !", getActivity(), Toast.LENGTH_SHORT);
                        AppController.logMessage("error", "" + error.toString());
                    }
                }
        ) {
            // Declares the form content type for the body built by getParams.
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // Sends the stored token, the selected city and the current coordinates from
            // AppController; a missing token is sent as an empty string.
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("city", AppController.getInstance().city);
                params.put("lat", AppController.getInstance().latitude + "");
                params.put("lng", AppController.getInstance().longitude + "");
                AppController.logMessage("params", params.toString() + "");
                return params;

            }


        };


        // The timeout comes from AppController, while a retry count of 0 and a retry method that
        // rethrows send any timeout or failure straight to the error listener with no second
        // attempt.
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                AppController.logMessage("error", volleyError.toString());
                throw volleyError;

            }
        };

        stringRequest.setRetryPolicy(policy);
        AppController.logMessage("request", "getGymsOfCity :sent");
        // Queuing returns at once; the results arrive later in the listeners above.
        AppController.getInstance().requestQueue.add(stringRequest);
    }


    /**
     * onPreExecute builds the search URL, doInBackground fetches and parses it, and onPostExecute
     * turns the results into nearbyPlaces entries and may run the merge.
     */
    private class NearbyPlacesTask extends AsyncTask{
        String url = "";

        /**
         * Ignores urlStrings and reads the url field. The whole body is read line by line and
         * joined without separators, which JSON parsing tolerates. On any failure placesResponse
         * is not reassigned and an error dialog is requested; the result is always "".
         */
        protected String fetchPlacesJson(String... urlStrings) {
            try{
                URL query = new URL(url);
                AppController.logMessage("googleResponse", url);
                HttpURLConnection connection = (HttpURLConnection)query.openConnection();

                connection.connect();
                InputStream inputStream = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();

                String line = "";
                while((line = reader.readLine()) != null){
                    buffer.append(line);
                }

                placesResponse = new JSONObject(buffer.toString());
                AppController.logMessage("googleResponse", placesResponse.toString());
                reader.close();
            }catch(Exception e){
                AppController.getInstance().showMessageDialog("C Something went wrong. Please try again later!", getActivity());
            }
            return "";
        }

        protected void handlePlacesResponse(String result) {
            super.onPostExecute(result);
            // Counted before parsing, so a failed fetch or bad JSON still lets the merge run; a
            // null placesResponse makes getJSONArray throw into the catch below, adding no places.
            finishedLoads++;
            try {
                JSONArray resultsArray = placesResponse.getJSONArray("results");

                for(int i = 0; i < resultsArray.length(); i++) {
                    String id = resultsArray.getJSONObject(i).get("place_id").toString();
                    String name = resultsArray.getJSONObject(i).get("name").toString();
                    String address = resultsArray.getJSONObject(i).get("vicinity").toString();
                    try {
                        String addressList[] = address.split(",");
                        int length = addressList.length;
                        // Keeps the fourth-, third- and second-last parts of "vicinity": five
                        // parts "A, B, C, D, E" give "B,  C,  D". With fewer than four parts the
                        // full vicinity is kept.
                        address = addressList[length - 4].trim() + ", " + addressList[length - 3] + ", " + addressList[length - 2] ;
                    } catch (Exception e) {
                        AppController.logMessage("ExceptionA", e.toString());
                        String stackTrace = e.toString();
                        for (int j = 0; j < e.getStackTrace().length; j++) {
                            stackTrace += "\n" + e.getStackTrace()[j];
                        }
                        AppController.logMessage("eA", stackTrace);

                    }
                    String pic = "";
                    try {
                        // Builds a photo URL from the first photo's reference; a place without
                        // photos throws here and keeps an empty pic.
                        pic = getResources().getString(R.string.places_api) + "photo?maxwidth=250&photoreference=" + resultsArray.getJSONObject(i).getJSONArray("photos").getJSONObject(0).get("photo_reference").toString() + "&key=" + getResources().getString(R.string.google_place_search_key);
                    } catch (Exception e) {
                        AppController.logMessage("ExceptionB", e.toString());
                    }
                    // Places are never premium and carry no offerings.
                    int isPremium = 0;
                    int type = ActivityTypes.NEARBY_PLACE;

                    nearbyPlaces.add(new WorkoutEntry(id, name, address, pic, isPremium, "", type));
                }
            } catch (Exception e) {
                AppController.logMessage("ExceptionC", e.toString());
            }

            if (finishedLoads == 2) {
                gyms.clear();
                for (int i = 0; i < listedGyms.size(); i++) {
                    gyms.add(listedGyms.get(i));
                }

                for (int i = 0; i < nearbyPlaces.size(); i++) {
                    gyms.add(nearbyPlaces.get(i));
                }

                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // Passes the execute arguments through, though fetchPlacesJson reads the url field
            // instead.
            return fetchPlacesJson((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so the list and adapter updates in
            // handlePlacesResponse happen there.
            handlePlacesResponse((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Searches within 10000 metres of AppController's current coordinates, limited to type
            // gym; built on the main thread before the background fetch starts.
            url = getResources().getString(R.string.places_api) + "nearbysearch/json?location="+AppController.getInstance().latitude+","+ AppController.getInstance().longitude+"&radius=10000&type=gym&key="+getResources().getString(R.string.google_place_search_key);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
