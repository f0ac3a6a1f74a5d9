/*
 * Shows three workout tiles and asks the server for the user's subscription state and workout
 * list. loadSubscriptionStatus sends the request. Its reply sets the premium, trial, subscription
 * and ad flags on AppController, tells the Navigation host whether the user is acknowledged, and
 * stores each tile's workout index as that tile's tag. onClick reads the tag, looks up the workout
 * in the stored array and opens AllWorkouts for it. A failed request hides the content and shows a
 * retry view that repeats the request.
 */
package com.valtezo.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.valtezo.app.AllWorkouts;
import com.valtezo.app.AppController;
import com.valtezo.app.Navigation;
import com.valtezo.app.R;
import com.valtezo.app.custom.AnimatedProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutsFragment extends Fragment implements View.OnClickListener {
    private String firstParam;
    private String secondParam;
    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods.
     */
    private OnWorkoutSelectedListener listener;
    /**
     * These and the StartView fields below are found by the same three ids, so each pair refers to
     * one view.
     */
    private ImageView gymIcon, yogaIcon, bodyWeightIcon;
    ImageView bodyWeightStartView, yogaStartView, gymStartView;

    ProgressDialog progressDialog;
    TextView tryAgainView;
    private LinearLayout parentLayout;
    /**
     * Workout objects from the last reply that got this far; tile tags are indexes into it, and it
     * stays null until such a reply arrives.
     */
    JSONArray workouts;

    public WorkoutsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnWorkoutSelectedListener, or attaching throws.
        if (context instanceof OnWorkoutSelectedListener) {
            listener = (OnWorkoutSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnWorkoutSelectedListener {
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
        View view = inflater.inflate(R.layout.fragment_workout, container, false);

        parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);

        gymIcon = (ImageView)view.findViewById(R.id.gym_start);
        yogaIcon = (ImageView)view.findViewById(R.id.yoga_start);
        bodyWeightIcon = (ImageView)view.findViewById(R.id.body_weight_start);

        progressDialog = new AnimatedProgressDialog(getActivity(), R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        bodyWeightStartView = (ImageView) view.findViewById(R.id.body_weight_start);
        yogaStartView = (ImageView) view.findViewById(R.id.yoga_start);
        gymStartView = (ImageView) view.findViewById(R.id.gym_start);

        // All three tiles share this fragment's onClick, which tells them apart by tag, not by id.
        bodyWeightStartView.setOnClickListener(this);
        yogaStartView.setOnClickListener(this);
        gymStartView.setOnClickListener(this);

        Glide.with(this).load(R.drawable.new_w_bw_s).into(bodyWeightStartView);
        Glide.with(this).load(R.drawable.new_w_yoga_s).into(yogaStartView);
        Glide.with(this).load(R.drawable.new_w_zumba_s).into(gymStartView);

        tryAgainView = (TextView) view.findViewById(R.id.tryAgain);

        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the whole request, showing the dialog again.
                loadSubscriptionStatus();
            }
        });

        loadSubscriptionStatus();
        return view;
    }

    private void loadSubscriptionStatus() {
        // The host must be a Navigation. onAcknowledged(false) is reported on every call, and only
        // the trial branch of a reply later reports true; the dialog is dismissed on every
        // outcome.
        progressDialog.show();
        ((Navigation) getActivity()).onAcknowledged(false);

        AppController.logMessage("getSubscriptionStatus", getResources().getString(R.string.base_url) + getResources().getString(R.string.getSubscriptionStatus));

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getSubscriptionStatus),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Any reply restores the content and hides the retry view, even one that
                        // then fails to parse.
                        tryAgainView.setVisibility(View.GONE);
                        parentLayout.setVisibility(View.VISIBLE);
                        AppController.logMessage("response", response);
                        try {
                            JSONObject mainObject = new JSONObject(response);
                            if (mainObject.getBoolean("status")) {
                                // A "trial" key sets all three flags and turns ads on, and the
                                // host is told it is acknowledged; "subscription" is not read in
                                // this case.
                                if (mainObject.has("trial")) {
                                    AppController.getInstance().isPremium = true;
                                    AppController.getInstance().isTrialActive = true;
                                    AppController.getInstance().isSubscribed = true;

                                    long leftTime = Double.valueOf((Double.parseDouble(mainObject.get("trial").toString())+1)).longValue();
                                    ((Navigation) getActivity()).onAcknowledged(true);
                                    AppController.getInstance().adLoaded = true;
                                } else if(!mainObject.get("subscription").toString().isEmpty()) {
                                    AppController.getInstance().adLoaded = false;
                                    JSONArray jsonArr = mainObject.getJSONArray("subscription");

                                    // Flags are reset before the loop, so only products in this
                                    // reply can set them.
                                    AppController.getInstance().isPremium = false;
                                    AppController.getInstance().isTrialActive = false;
                                    AppController.getInstance().isSubscribed = false;

                                    // Each product_id sets one flag, and the "all" ids set all
                                    // three. For example, "bw" plus "gym" leaves isSubscribed and
                                    // isPremium true and isTrialActive false; unknown ids set
                                    // nothing.
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        if (jsonArr.getJSONObject(i).get("product_id").equals("bw")) {
                                            AppController.getInstance().isSubscribed = true;
                                        } else if (jsonArr.getJSONObject(i).get("product_id").equals("yoga")) {
                                            AppController.getInstance().isTrialActive = true;
                                        } else if (jsonArr.getJSONObject(i).get("product_id").equals("gym")) {
                                            AppController.getInstance().isPremium = true;
                                        } else if (jsonArr.getJSONObject(i).get("product_id").equals("all") ||
                                                jsonArr.getJSONObject(i).get("product_id").equals("all_3m")||
                                                jsonArr.getJSONObject(i).get("product_id").equals("all_1m") ||
                                                jsonArr.getJSONObject(i).get("product_id").equals("all_1m_offer")) {
                                            AppController.getInstance().isPremium = true;
                                            AppController.getInstance().isTrialActive = true;
                                            AppController.getInstance().isSubscribed = true;
                                        }
                                    }
                                } else {
                                    // No trial and an empty subscription: every flag false, ads
                                    // on.
                                    AppController.getInstance().adLoaded = true;
                                    AppController.getInstance().isPremium = false;
                                    AppController.getInstance().isTrialActive = false;
                                    AppController.getInstance().isSubscribed = false;
                                }

                                // Stored before tagging, so a tile only ever holds an index into
                                // this array; a missing "workouts" key throws into the catch.
                                workouts = mainObject.getJSONArray("workouts");
                                // Tags are matched by substring in the order bw, yoga, gym, so a
                                // tag containing both "bw" and "gym" goes to the body-weight tile.
                                // A later match overwrites an earlier index, and an unmatched tile
                                // keeps its previous tag.
                                for(int i = 0; i < workouts.length(); i++) {
                                    if (workouts.getJSONObject(i).get("tag").toString().contains("bw")) {
                                        bodyWeightStartView.setTag(i+"");
                                    } else if (workouts.getJSONObject(i).get("tag").toString().contains("yoga")) {
                                        yogaStartView.setTag(i+"");
                                    } else if (workouts.getJSONObject(i).get("tag").toString().contains("gym")) {
                                        gymStartView.setTag(i+"");
                                    }
                                }
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", getActivity());
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", getActivity());
                        }
                        // Reached after success, a false status or a parse failure alike.
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        tryAgainView.setVisibility(View.VISIBLE);
                        // The content stays hidden until a later request gets a reply.
                        parentLayout.setVisibility(View.GONE);
                        AppController.getInstance().showToast("Unable to connect !", getActivity(), Toast.LENGTH_SHORT);
                        AppController.logMessage("error", "" + error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                // Sends the stored token, or an empty string if none, and the fixed platform code
                // "A".
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("platform", "A");
                AppController.logMessage("params", params.toString() + "");
                return params;

            }


        };


        // No retries: a retry count of 0 and a rethrowing retry send any timeout straight to the
        // error listener.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        });
        AppController.logMessage("request", "getSubscriptionStatus :sent");
        AppController.getInstance().requestQueue.add(stringRequest);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        AppController.logMessage("updateFitnessDetails", AppController.getInstance().preferences.getBoolean("updateFitnessDetails", false)+"");
        // A tile whose workout the server did not list holds no index (its tag is Glide's
        // request for the tile's image) and opens nothing.
        if (!(view.getTag() instanceof String)) return;
        // A String tag is set only after workouts was assigned from a reply, so the lookup below
        // has an array to read; a JSON error is only logged and opens nothing.
        int index = Integer.parseInt(view.getTag().toString());
        String title, workoutId, tag;

        try {
            title = workouts.getJSONObject(index).get("name").toString();
            workoutId = workouts.getJSONObject(index).get("id").toString();
            tag = workouts.getJSONObject(index).get("tag").toString();
            Intent i = new Intent(getActivity(), AllWorkouts.class);
            i.putExtra("workout_id", workoutId);
            i.putExtra("tag", tag);
            i.putExtra("title", title);
            startActivity(i);
        } catch (Exception e) {
            AppController.logMessage("Exception", e.toString());
        }
    }
}
