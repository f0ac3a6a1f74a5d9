/*
 * Lets the user pick a training plan, redeem a coupon and open a body-weight, yoga or gym workout,
 * using three POST requests to the app's server. onCreateView builds the ad banner and a vertical
 * pager of plan pages, wires the clicks, then calls refreshSubscriptionStatus. That response sets
 * the subscription flags on AppController, shows the workout list and tags each workout view with
 * its server id. A workout click carries that tag through onClick and handlePlanClick into
 * loadProgress, which may play a one-time animation before openWorkout starts WeeklyWorkout. All
 * three requests share one progress dialog and a retry policy that never retries.
 */
package com.valtezo.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ymex.widget.banner.Banner;

import com.bumptech.glide.Glide;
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
import com.valtezo.app.AppController;
import com.valtezo.app.Navigation;
import com.valtezo.app.PortraitVideoPlayer;
import com.valtezo.app.R;
import com.valtezo.app.WeeklyWorkout;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.BannerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host activities must be Navigation, because many methods cast getActivity() to it, and must also
 * implement OnFragmentInteractionListener, which onAttach checks.
 */
public class PersonalTrainingFragment extends Fragment implements View.OnClickListener {
    /**
     * Workout id of the most recently clicked workout view, copied from that view's tag in
     * onClick.
     */
    public String selectedTag = "";
    Button bodyWeightButton, yogaButton, gymButton;
    TextView statusText, tryAgainText;
    EditText couponCodeInput;
    LinearLayout bodyWeightLayout, yogaLayout, gymLayout, adContainer;
    ProgressDialog progressDialog;
    public LinearLayout workoutsLayout;
    public Banner planBanner;
    View rootView;
    FrameLayout parentLayout;
    /**
     * Product id sent to Navigation.purchasePlan, chosen by indexing productIds with the page
     * position of the clicked subscribe button.
     */
    String selectedProductId = "";
    private AdView adView;
    /**
     * Five pager pages in display order: 0 is the entire plan, 1 to 3 are body weight, yoga and
     * gym, and 4 is the coupon page; bindView picks each page's layout from this position.
     */
    ArrayList<BannerItem> plans = new ArrayList<>();
    /**
     * Indexed by pager position, but bindView loads an image only for positions 1 to 3, so entry 0
     * is never read.
     */
    int[] planImages = {R.drawable.yoga_plan, R.drawable.bw_plan, R.drawable.yoga_plan, R.drawable.gym_plan};
    /**
     * Indexed by pager position like plans: 0 gives "all", 1 "bw", 2 "yoga", 3 "gym"; onCreateView
     * fills it in this order, and the subscribe handlers depend on that order.
     */
    ArrayList<String> productIds = new ArrayList<>();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled in onCreate from the ARG_PARAM1 and ARG_PARAM2 arguments when arguments are present;
     * otherwise both stay null.
     */
    private String param1Value;
    private String param2Value;

    private OnFragmentInteractionListener listener;

    public PersonalTrainingFragment() {
        // Required empty public constructor
    }

    /**
     * Only reads the optional creation arguments; all views are built later in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString(ARG_PARAM1);
            param2Value = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * Order matters here: the views and the plans list must exist before the banner is bound, and
     * the status request at the end needs the progress dialog and the workout views it later
     * updates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_training, container, false);
        // The ad view is created in code and placed into banner_container;
        // refreshSubscriptionStatus later passes both to AppController.showAdInLayout, and
        // onDestroy frees it.
        adView = new AdView(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        adContainer = (LinearLayout) rootView.findViewById(R.id.banner_container);

        // Add the ad view to the container
        adContainer.addView(adView);
        // Each callback only writes a log line and then hands the event on to the base listener.
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.e("onAdLoaded", "onAdLoaded");
                super.onAdLoaded(ad);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("onError", "" + adError.getErrorMessage());

                super.onError(ad, adError);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.e("onAdClicked", "onAdClicked");

                super.onAdClicked(ad);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.e("onLoggingImpression", "onLoggingImpression");

                super.onLoggingImpression(ad);
            }
        });

        // The insertion order gives productIds the same indexing as the pager pages.
        productIds.add("all");
        productIds.add("bw");
        productIds.add("yoga");
        productIds.add("gym");
        // One dialog is shared by applyCoupon, refreshSubscriptionStatus and loadProgress; each
        // shows it before queueing and dismisses it in both its success and error listeners. Being
        // non-cancelable, it cannot be closed with back while a request is pending.
        progressDialog = new AnimatedProgressDialog(getActivity(), R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        tryAgainText = (TextView) rootView.findViewById(R.id.tryAgain);
        statusText = (TextView) rootView.findViewById(R.id.space);
        parentLayout = (FrameLayout) rootView.findViewById(R.id.parent_layout);
        workoutsLayout = (LinearLayout) rootView.findViewById(R.id.workouts);
        bodyWeightLayout = (LinearLayout) rootView.findViewById(R.id.body_weight_ll);
        yogaLayout = (LinearLayout) rootView.findViewById(R.id.yoga_ll);
        gymLayout = (LinearLayout) rootView.findViewById(R.id.gym_ll);
        bodyWeightButton = (Button) rootView.findViewById(R.id.body_weight_start);
        gymButton = (Button) rootView.findViewById(R.id.gym_start);
        yogaButton = (Button) rootView.findViewById(R.id.yoga_start);
        // Page 0 and page 4 have no description or detail text because their layouts do not use
        // those fields.
        plans.add(new BannerItem("0", "ENTIRE PLAN", "", ""));
        plans.add(new BannerItem("1", "BODY WEIGHT", "Go Premium with Body Weight & get 8 weeks Personalized Training Program", "Over 150+ HD Body Weight Exercise Tutorial Videos & Multilingual Voice Support"));
        plans.add(new BannerItem("2", "YOGA", "Go Premium with Yoga & get 8 weeks Personalized Training Program", "Over 80+ Asana Tutorial videos in HD & Multilingual Voice Support"));
        plans.add(new BannerItem("3", "GYM WORKOUT", "Go Premium with Gym & get 8 weeks Personalized Training Program", "Over 80+ HD Gym Machine Exercise Tutorial Videos & Multilingual Voice Support"));
        plans.add(new BannerItem("4", "COUPON CODE", "", ""));
        planBanner = (Banner) rootView.findViewById(R.id.banner);

        // Pages scroll vertically, and each page change closes the soft keyboard, which may be
        // open from the coupon field on page 4.
        planBanner.setOrientation(Banner.VERTICAL);
        planBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                hideSoftKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 设置banner的回调事件
        planBanner
                .createView(new cn.ymex.widget.banner.callback.CreateViewCallBack() {

                    @Override
                    public View createView(Context context, ViewGroup parent, int viewType) {
                        // Every page inflates the same plan layout; bindView then shows exactly
                        // one of its three sub-layouts.
                        return LayoutInflater.from(context).inflate(R.layout.plan, null);
                    }
                })
                .bindView(new cn.ymex.widget.banner.callback.BindViewCallBack<View, BannerItem>() {

                    // Called for each page with its position; it sets texts, picks the visible
                    // sub-layout and wires that page's buttons to applyCoupon and
                    // Navigation.purchasePlan.
                    @Override
                    public void bindView(View itemView, final BannerItem entity, final int position) {

                        RelativeLayout plansLayout = (RelativeLayout) itemView.findViewById(R.id.plansLayout);
                        RelativeLayout codeLayout = (RelativeLayout) itemView.findViewById(R.id.codeLayout);
                        RelativeLayout allPlansLayout = (RelativeLayout) itemView.findViewById(R.id.all_plans_layout);
                        TextView desc = (TextView) itemView.findViewById(R.id.l1);
                        TextView detail = (TextView) itemView.findViewById(R.id.l2);
                        desc.setText(plans.get(position).description);
                        detail.setText(plans.get(position).detail);
                        // Positions 1 to 3 show the single-plan layout, 0 shows the all-plans
                        // layout and 4 shows the coupon layout; any other position would leave the
                        // visibilities as inflated.
                        if (position == 3 || position == 1 || position == 2) {
                            plansLayout.setVisibility(View.VISIBLE);
                            codeLayout.setVisibility(View.GONE);
                            allPlansLayout.setVisibility(View.GONE);
                        } else if (position == 0) {
                            plansLayout.setVisibility(View.GONE);
                            codeLayout.setVisibility(View.GONE);
                            allPlansLayout.setVisibility(View.VISIBLE);
                        } else if (position == 4) {
                            plansLayout.setVisibility(View.GONE);
                            codeLayout.setVisibility(View.VISIBLE);
                            allPlansLayout.setVisibility(View.GONE);

                        }


                        // Only the coupon page's field is the one applyCoupon reads.
                        if (position == 4)
                            couponCodeInput = (EditText) itemView.findViewById(R.id.code);
                        // Every page gets this listener, but applyCoupon always reads
                        // couponCodeInput, which is set only when page 4 is bound.
                        Button applyCode = (Button) itemView.findViewById(R.id.applyCode);
                        applyCode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyCoupon();
                            }
                        });
                        final Button subscribeButton = (Button) itemView.findViewById(R.id.subscribe);
                        Button allPlanSubscribeButton = (Button) itemView.findViewById(R.id.all_plan_subscribe);
                        TextView planNameText = (TextView) itemView.findViewById(R.id.plan_name);
                        ImageView planImage = (ImageView) itemView.findViewById(R.id.plan_image);
                        // Same positions as the single-plan layout above, so planImages is only
                        // indexed with 1, 2 or 3.
                        if (position == 3 || position == 1 || position == 2) {
                            Glide
                                    .with(getActivity())
                                    .load(planImages[position])
                                    .into(planImage);
                        }
                        planNameText.setText(plans.get(position).title);
                        // The page position is stored as a string tag so the click handlers can
                        // turn it back into a productIds index.
                        subscribeButton.setTag("" + (position));
                        // The all-plans button reads the subscribe button's tag on its own page;
                        // on page 0 that tag is "0", so purchasePlan receives "all".
                        allPlanSubscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For example, on page 2 the tag "2" is parsed to 2 and
                                // productIds.get(2) gives "yoga". Exceptions, such as a host that
                                // is not Navigation, are logged and the purchase is skipped.
                                selectedProductId = productIds.get(Integer.parseInt(subscribeButton.getTag().toString()));
                                try {
                                    ((Navigation) getActivity()).purchasePlan(selectedProductId);

                                } catch (Exception e) {
                                    AppController.logMessage("Exception", e.toString());
                                }
                            }
                        });
                        // Returning false leaves the long press unhandled, so the system can go on
                        // to its default handling.
                        subscribeButton.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                        // Same lookup as the all-plans button: the page position picks the product
                        // id passed to purchasePlan.
                        subscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedProductId = productIds.get(Integer.parseInt(subscribeButton.getTag().toString()));
                                try {
                                    ((Navigation) getActivity()).purchasePlan(selectedProductId);

                                } catch (Exception e) {
                                    AppController.logMessage("Exception", e.toString());
                                }
                            }
                        });

                    }
                })
                .execute(plans);
        // The three start buttons and their enclosing rows all go to this fragment's onClick,
        // which treats a row and its button the same.
        gymButton.setOnClickListener(this);
        yogaButton.setOnClickListener(this);
        bodyWeightButton.setOnClickListener(this);
        bodyWeightLayout.setOnClickListener(this);
        yogaLayout.setOnClickListener(this);
        gymLayout.setOnClickListener(this);
        // Shown only after the status request fails, so the user can resend it.
        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSubscriptionStatus();
            }
        });
        // Sends the first status request; until it succeeds, the workout views carry no id tags.
        refreshSubscriptionStatus();
        return rootView;
    }

    /**
     * Precondition: the view's tag is a workout id, set by refreshSubscriptionStatus.
     */
    private void handlePlanClick(View view) {
        // The preference key is the workout id plus "_question"; for tag "7" the key is
        // "7_question". When it is true the questions popup is shown instead of loading progress;
        // when missing it defaults to false.
        boolean askQuestionsAgain = AppController.getInstance().preferences.getBoolean(view.getTag().toString() + "_question", false);
        if (askQuestionsAgain) {
            ((Navigation) getActivity()).showQuestionsPopup();
        } else {
            // Passing true lets loadProgress play the first-time crafting animation when its other
            // conditions hold.
            loadProgress(view.getTag().toString(), true);
        }

    }

    /**
     * Copies day, week, start and remaining from the getProgress response into the WeeklyWorkout
     * intent. A missing or mistyped key throws a JSONException, which is logged, and then nothing
     * is started.
     */
    private void openWorkout(JSONObject object, String workoutId) {
        try {
            Intent in = new Intent(getActivity(), WeeklyWorkout.class);
            in.putExtra("day", object.getInt("day"));
            in.putExtra("week", object.getInt("week"));
            in.putExtra("start", object.getBoolean("start"));
            in.putExtra("remaining", object.getString("remaining"));
            in.putExtra("workout_id", workoutId);
            startActivity(in);
            // Only workout id "2" also starts PortraitVideoPlayer with request code 999, right
            // after WeeklyWorkout.
            if (workoutId.equals("2")) {
                startActivityForResult(new Intent(getActivity(), PortraitVideoPlayer.class).putExtra("url", "313818398"), 999);

            }
        } catch (Exception e) {
            AppController.logException(e);
        }
    }

    /**
     * Sends the code from couponCodeInput together with the stored token; on success it shows the
     * granted days and refreshes the subscription status so the screen reflects the new access.
     */
    private void applyCoupon() {
        progressDialog.show();
        // Creating volley request obj
        AppController.logMessage("checkCoupon", "" + getResources().getString(R.string.base_url) + getResources().getString(R.string.checkCoupon));
        // The target URL is the base_url string resource followed by the checkCoupon resource, as
        // in the log line above.
        StringRequest request = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.checkCoupon),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A true status means the coupon was accepted and "days" holds its
                            // length; false carries a server message in "msg". Parse errors fall
                            // through to the generic dialog.
                            if (object.getBoolean("status")) {
                                AppController.getInstance().showMessageDialog("Congratulations! You have received " + object.get("days") + " days of free usuage", getActivity());
                                refreshSubscriptionStatus();
                            } else {
                                AppController.getInstance().showMessageDialog("" + object.getString("msg"), getActivity());
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", getActivity());

                        }

                        // Dismissed after whichever branch ran, including the catch, so the dialog
                        // never stays up after a response.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors, timeouts included, dismiss the dialog first and then show
                // AppController's error dialog.
                progressDialog.dismiss();
                AppController.logMessage("error", "" + error.toString());
                AppController.getInstance().showErrorDialog(error, getActivity());
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("code", couponCodeInput.getText().toString());
                AppController.logMessage("params", "" + params.toString());
                return params;
            }

        };
        // Timeout comes from AppController.requestTimeout, and retry rethrows every error, so each
        // request is tried once and failures go straight to the error listener.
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

            // Reports zero attempts so far, matching a policy that never retries.
            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });
        AppController.logMessage("request", "checkCoupon :sent");
        // Adding request to request queue
        AppController.getInstance().requestQueue.add(request);

    }

    /**
     * Fetches the subscription state and workout list, updates AppController's isPremium,
     * isTrialActive, isSubscribed, adLoaded and workoutIds, and tags the three workout views with
     * their server ids. Called on first view creation, from the try-again text and after a valid
     * coupon.
     */
    public void refreshSubscriptionStatus() {
        // onAcknowledged(false) is sent before the request; only the trial branch of the response
        // sends true again.
        progressDialog.show();
        ((Navigation) getActivity()).onAcknowledged(false);
        // Creating volley request obj
        AppController.logMessage("getSubscriptionStatus", "" + getResources().getString(R.string.base_url) + getResources().getString(R.string.getSubscriptionStatus));
        StringRequest request = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getSubscriptionStatus),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        // Any response, even a failed status, hides the retry text; only the error
                        // listener shows it.
                        tryAgainText.setVisibility(View.GONE);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A false status shows a generic message and leaves the flags and tags
                            // from any earlier response untouched.
                            if (object.getBoolean("status")) {
                                // A "trial" key takes priority over any subscriptions: all three
                                // flags become true and the countdown is shown.
                                if (object.has("trial")) {
                                    planBanner.setVisibility(View.GONE);
                                    workoutsLayout.setVisibility(View.VISIBLE);
                                    statusText.setVisibility(View.VISIBLE);
                                    AppController.getInstance().isPremium = true;
                                    AppController.getInstance().isTrialActive = true;
                                    AppController.getInstance().isSubscribed = true;
                                    // Fractional days are rounded up before choosing the message:
                                    // 3.5 becomes 4 and reads "Enjoy 4 days of free access", 1.2
                                    // becomes 2 and reads "2 more days", and 0.3 becomes 1 and
                                    // reads "1 day". A value of 0 or less keeps the previous text
                                    // and colour.
                                    Double trialDaysLeft = Double.parseDouble(object.get("trial").toString());
                                    trialDaysLeft = Math.ceil(trialDaysLeft);
                                    if (trialDaysLeft > 2) {
                                        statusText.setBackgroundColor(getResources().getColor(R.color.greenA));
                                        statusText.setText("Enjoy " + trialDaysLeft.intValue() + " days of free access");
                                    } else if (trialDaysLeft > 1) {
                                        statusText.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                        statusText.setText("2 more days of free access left");
                                    } else if (trialDaysLeft > 0) {
                                        statusText.setBackgroundColor(getResources().getColor(R.color.colorAccentDark));
                                        statusText.setText("1 day of free access left");
                                    }

                                    statusText.setVisibility(View.VISIBLE);
                                    ((Navigation) getActivity()).onAcknowledged(true);
                                    AppController.getInstance().adLoaded = true;
                                } else {
                                    // Without a trial the countdown is hidden but keeps its space,
                                    // since INVISIBLE still takes layout room.
                                    statusText.setVisibility(View.INVISIBLE);
                                    // An empty string in "subscription" means no subscriptions.
                                    // Any other value must be a JSON array, or getJSONArray throws
                                    // and the generic error dialog is shown.
                                    if (!object.get("subscription").toString().isEmpty()) {
                                        AppController.getInstance().adLoaded = false;
                                        JSONArray subs = object.getJSONArray("subscription");
                                        AppController.getInstance().isPremium = false;
                                        AppController.getInstance().isTrialActive = false;
                                        AppController.getInstance().isSubscribed = false;
                                        // All three flags start false, and each entry can only
                                        // turn flags on. Any of the four "all" product ids turns
                                        // on all three, and unknown product ids are ignored.
                                        for (int i = 0; i < subs.length(); i++) {
                                            if (subs.getJSONObject(i).get("product_id").equals("bw")) {
                                                AppController.getInstance().isSubscribed = true;
                                            } else if (subs.getJSONObject(i).get("product_id").equals("yoga")) {
                                                AppController.getInstance().isTrialActive = true;
                                            } else if (subs.getJSONObject(i).get("product_id").equals("gym")) {
                                                AppController.getInstance().isPremium = true;
                                            } else if (subs.getJSONObject(i).get("product_id").equals("all") || subs.getJSONObject(i).get("product_id").equals("all_3m") || subs.getJSONObject(i).get("product_id").equals("all_1m") || subs.getJSONObject(i).get("product_id").equals("all_1m_offer")) {
                                                AppController.getInstance().isPremium = true;
                                                AppController.getInstance().isTrialActive = true;
                                                AppController.getInstance().isSubscribed = true;
                                            }
                                        }
                                        planBanner.setVisibility(View.GONE);
                                        workoutsLayout.setVisibility(View.VISIBLE);

                                    } else {
                                        // No subscription: every flag is false, but the workout
                                        // list is still shown.
                                        AppController.getInstance().adLoaded = true;
                                        workoutsLayout.setVisibility(View.VISIBLE);
                                        planBanner.setVisibility(View.GONE);
                                        AppController.getInstance().isPremium = false;
                                        AppController.getInstance().isTrialActive = false;
                                        AppController.getInstance().isSubscribed = false;
                                    }
                                }
                                // Read in both the trial and non-trial branches, so a missing
                                // "workouts" array ends in the catch block with the generic
                                // dialog.
                                JSONArray workouts = object.getJSONArray("workouts");
                                AppController.getInstance().workoutIds.clear();
                                // workoutIds is cleared first, so it holds exactly the ids of the
                                // latest response. If several entries match the same type, the
                                // last one sets the tags.
                                for (int i = 0; i < workouts.length(); i++) {
                                    AppController.getInstance().workoutIds.add("" + workouts.getJSONObject(i).get("id"));
                                    // Matching is by substring in a fixed order: a tag containing
                                    // both "bw" and "gym" counts as body weight. For example,
                                    // {"id":7,"tag":"yoga"} tags yogaLayout and yogaButton with
                                    // "7".
                                    if (workouts.getJSONObject(i).get("tag").toString().contains("bw")) {
                                        bodyWeightLayout.setTag("" + workouts.getJSONObject(i).get("id"));
                                        bodyWeightButton.setTag("" + workouts.getJSONObject(i).get("id"));
                                    } else if (workouts.getJSONObject(i).get("tag").toString().contains("yoga")) {
                                        yogaLayout.setTag("" + workouts.getJSONObject(i).get("id"));
                                        yogaButton.setTag("" + workouts.getJSONObject(i).get("id"));
                                    } else if (workouts.getJSONObject(i).get("tag").toString().contains("gym")) {
                                        gymLayout.setTag("" + workouts.getJSONObject(i).get("id"));
                                        gymButton.setTag("" + workouts.getJSONObject(i).get("id"));

                                    }
                                }


                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", getActivity());
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", getActivity());

                        }
                        // Runs after every response that reaches the success listener, whether the
                        // status was true, false or unparsable, and before the dialog is
                        // dismissed.
                        AppController.getInstance().showAdInLayout(
                                adView,
                                adContainer);
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Only a network or timeout failure shows the try-again text.
                tryAgainText.setVisibility(View.VISIBLE);
                AppController.getInstance().showToast("Unable to connect !", getActivity(), Toast.LENGTH_SHORT);
                AppController.logMessage("error", "" + error.toString());
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                // The "A" platform value is sent with every status request.
                params.put("platform", "A");
                AppController.logMessage("params", "" + params.toString());
                return params;
            }

        };
        // Same single-attempt policy as in applyCoupon.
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
        AppController.logMessage("request", "getSubscriptionStatus :sent");
        // Adding request to request queue
        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * allowCraftingAnimation allows the first-time "crafting" animation. handlePlanClick passes
     * true.
     */
    public void loadProgress(final String workoutId, final boolean allowCraftingAnimation) {
        // Shown here and dismissed at the end of onResponse, which runs before the crafting thread
        // wakes; the crafting dialog therefore replaces it during the wait.
        progressDialog.show();
        // Creating volley request obj
        AppController.logMessage("getProgress", "" + getResources().getString(R.string.base_url) + getResources().getString(R.string.getProgress));
        StringRequest request = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getProgress),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        try {
                            // Declared final so the delayed runnable can pass it to openWorkout
                            // after the wait.
                            final JSONObject object = new JSONObject(response);
                            if (object.getBoolean("status")) {
                                AppController.logMessage("workout_id", "" + workoutId);
                                // The animation shows only on day 1, week 1, when allowed, and only
                                // if no preference is stored under the workout id itself.
                                if (object.getInt("day") == 1 && object.getInt("week") == 1 && allowCraftingAnimation && !AppController.getInstance().preferences.getBoolean(workoutId, false)) {
                                    ((Navigation) getActivity()).craftingCircle.startAnimation(((Navigation) getActivity()).circleAnimation);
                                    ((Navigation) getActivity()).craftingDialog.show();
                                    // Committed before the wait starts, so a second open of the
                                    // same workout skips the animation even if the fragment leaves
                                    // during the wait.
                                    AppController.getInstance().preferencesEditor.putBoolean(workoutId, true);
                                    AppController.getInstance().preferencesEditor.commit();
                                    // Sleeps off the UI thread so the animation can run for about
                                    // 2 s. The workout then opens back on the UI thread, unless
                                    // the fragment left its activity during the wait.
                                    final Navigation navigation = (Navigation) getActivity();
                                    // Navigation is captured before the thread starts, because
                                    // getActivity() can return null once the fragment is detached.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(2000);
                                                navigation.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isAdded()) return;
                                                        ((Navigation) getActivity()).craftingDialog.dismiss();
                                                        openWorkout(object, workoutId);
                                                    }
                                                });
                                            } catch (InterruptedException e) {
                                                AppController.logMessage("InterruptedException", e.toString());
                                                openWorkout(object, workoutId);
                                            }
                                        }
                                    }).start();

                                } else {
                                    // All other cases open the workout at once, without the dialog
                                    // or the wait.
                                    openWorkout(object, workoutId);
                                }
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", getActivity());
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", getActivity());

                        }
                        // Dismissed for every outcome, including parse errors and the path that
                        // starts the crafting thread.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppController.logMessage("error", "" + error.toString());
                AppController.getInstance().showErrorDialog(error, getActivity());
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                // The id comes from the clicked view's tag, by way of handlePlanClick.
                params.put("workout_id", workoutId);
                AppController.logMessage("params", "" + params.toString());
                return params;
            }

        };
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
        AppController.logMessage("request", "getProgress :sent");
        // Adding request to request queue
        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * Closes the soft keyboard using parentLayout's window token. Exceptions, such as
     * getActivity() being null when detached, are logged and ignored.
     */
    public void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(parentLayout.getWindowToken(), 0);
        } catch (Exception e) {
            AppController.logMessage("Exception", "hideSoftKeyboard" + e.toString());

        }

    }

    /**
     * The host context must implement OnFragmentInteractionListener, or attaching fails with a
     * RuntimeException naming that context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach means the listener is set only while the fragment is
        // attached.
        listener = null;
    }

    /**
     * All three workout types follow the same steps and differ only in the program title.
     */
    @Override
    public void onClick(View v) {
        // updateFitnessDetails defaults to false, so a user without that preference is always
        // shown the questions popup first.
        AppController.logMessage("updateFitnessDetails", "" + AppController.getInstance().preferences.getBoolean("updateFitnessDetails", false));

        switch (v.getId()) {
            case R.id.body_weight_ll:
            case R.id.body_weight_start:
                AppController.getInstance().programTitle = "Body Weight";
                // The tag is the server workout id set by refreshSubscriptionStatus; a click
                // relies on a successful status response having arrived first.
                selectedTag = v.getTag().toString();
                AppController.getInstance().pendingWorkoutId = selectedTag;
                AppController.logMessage("subscriptionStatus", " tag " + selectedTag + " " + AppController.getInstance().isSubscribed + " " + AppController.getInstance().isTrialActive + " " + AppController.getInstance().isPremium);

                // With fitness details already given, handlePlanClick may still show the popup
                // when the workout's "_question" flag is set; otherwise it loads progress.
                if (AppController.getInstance().preferences.getBoolean("updateFitnessDetails", false)) {
                    handlePlanClick(v);
                } else {
                    ((Navigation) getActivity()).showQuestionsPopup();
                }
                break;
            case R.id.yoga_ll:
            case R.id.yoga_start:
                AppController.getInstance().programTitle = "Yoga";
                selectedTag = v.getTag().toString();
                AppController.getInstance().pendingWorkoutId = selectedTag;
                AppController.logMessage("subscriptionStatus", " tag " + selectedTag + " " + AppController.getInstance().isSubscribed + " " + AppController.getInstance().isTrialActive + " " + AppController.getInstance().isPremium);
                if (AppController.getInstance().preferences.getBoolean("updateFitnessDetails", false)) {
                    handlePlanClick(v);
                } else {
                    ((Navigation) getActivity()).showQuestionsPopup();
                }

                break;
            case R.id.gym_ll:
            case R.id.gym_start:
                AppController.getInstance().programTitle = "Gym";
                selectedTag = v.getTag().toString();
                AppController.getInstance().pendingWorkoutId = selectedTag;
                AppController.logMessage("subscriptionStatus", " tag " + selectedTag + " " + AppController.getInstance().isSubscribed + " " + AppController.getInstance().isTrialActive + " " + AppController.getInstance().isPremium);
                if (AppController.getInstance().preferences.getBoolean("updateFitnessDetails", false)) {
                    handlePlanClick(v);
                } else {
                    ((Navigation) getActivity()).showQuestionsPopup();
                }

                break;
        }

    }

    @Override
    public void onResume() {
        // Logs the subscription state each time the fragment comes back to the foreground.
        super.onResume();
        AppController.getInstance().logSubscriptionStatus("",true);
    }

    @Override
    public void onDestroy() {
        // adView is created in onCreateView, so it may still be null if the view was never built.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
