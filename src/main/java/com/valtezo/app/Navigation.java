/*
 * Acts as the entry point and tab host, and as the place other screens call into for plans,
 * purchases, referrals and the fitness questionnaire. onCreate checks the login flag first, then
 * builds the shared dialogs, reads the location once permission is held, wires the five tab
 * buttons to showTab and shows tab 0 on a fresh start. Several public methods reach the training
 * tab through trainingFragment, which finds it only while that tab fills the container. Purchases
 * go through a BillingClient built on first use, whose results come back to onPurchasesUpdated,
 * and the questionnaire posts to updateProfile before it resumes the pending workout.
 */
package com.valtezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.custom.Circle;
import com.valtezo.app.custom.CircleAnimation;
import com.valtezo.app.fragment.GymsFragment;
import com.valtezo.app.fragment.MoreFragment;
import com.valtezo.app.fragment.NewsFeedFragment;
import com.valtezo.app.fragment.PersonalTrainingFragment;
import com.valtezo.app.fragment.WorkoutsFragment;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launcher and main screen. Without the "login" preference it hands over to Login; otherwise it
 * hosts the five tabs, one fragment at a time in navigation_container.
 */
public class Navigation extends AppCompatActivity implements GymsFragment.OnGymSelectedListener,
        MoreFragment.OnFragmentInteractionListener, NewsFeedFragment.OnFragmentInteractionListener,
        PersonalTrainingFragment.OnFragmentInteractionListener, WorkoutsFragment.OnWorkoutSelectedListener,
        PurchasesUpdatedListener {

    /**
     * The running main screen, used by AppController as the context of its dialogs.
     */
    public static Activity activity;

    /**
     * craftingCircle, circleAnimation and craftingDialog are created together in onCreate and are
     * public so the training tab can drive them.
     */
    public View craftingCircle;
    public Animation circleAnimation;
    public Dialog craftingDialog;
    /**
     * Null until the first purchasePlan, which builds it once with this activity as its purchase
     * listener.
     */
    BillingClient billingClient;
    Geocoder geocoder;
    /**
     * Non-cancellable spinner for updateFitnessDetails; it is shown before the request and
     * dismissed first in both response paths.
     */
    ProgressDialog progressDialog;

    /**
     * The array index is the tab number. showTab's switch maps 0 to training through 4 to More and
     * takes the title from the button at the same index, so reordering this array and the switch
     * must go together.
     */
    final int[] tabIds = {R.id.navigation_tab_training, R.id.navigation_tab_workouts, R.id.navigation_tab_gyms,
            R.id.navigation_tab_feed, R.id.navigation_tab_more};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView and before activity is set. The return stops the rest of
        // onCreate, so a signed-out launch builds no tabs and leaves activity as it was.
        if (!AppController.getInstance().preferences.getBoolean("login", false)) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        activity = this;
        setContentView(R.layout.navigation);
        // The push service writes update_did false with each new token, so a token that arrived
        // earlier is sent to the backend on the next signed-in start.
        if (!AppController.getInstance().preferences.getBoolean("update_did", false))
            AppController.getInstance().updateDeviceId();
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        // The first-time "crafting" animation that PersonalTrainingFragment.loadProgress plays.
        craftingDialog = new Dialog(this);
        craftingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        craftingDialog.setContentView(R.layout.crafting_dialog);
        craftingDialog.setCancelable(false);
        craftingCircle = craftingDialog.findViewById(R.id.crafting_circle);
        circleAnimation = new CircleAnimation((Circle) craftingCircle, 360);
        circleAnimation.setDuration(2000);
        // The city and location that GymsFragment sends.
        geocoder = new Geocoder(this);
        // When the permission is already held, the location is read now; otherwise it is read in
        // onRequestPermissionsResult after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            readLocation();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        for (int i = 0; i < tabIds.length; i++) {
            // Copied into a final local so the click listener can capture it, which gives each
            // button its own index.
            final int tab = i;
            findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // After a restart the fragment manager restores the shown tab by itself.
        if (savedInstanceState == null)
            showTab(0);
    }

    /**
     * Builds a new fragment on every tap, even for the tab already shown, and replace drops the
     * previous one, so a tab's screen state is not kept across switches. Any index above 3 gives
     * More.
     */
    void showTab(int tab) {
        Fragment fragment;
        switch (tab) {
            case 0:
                fragment = new PersonalTrainingFragment();
                break;
            case 1:
                fragment = new WorkoutsFragment();
                break;
            case 2:
                fragment = new GymsFragment();
                break;
            case 3:
                fragment = new NewsFeedFragment();
                break;
            default:
                fragment = new MoreFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.navigation_container, fragment).commit();
        // Casts the tab view to Button, so each id in tabIds must belong to a Button for the title
        // to work.
        setTitle(((Button) findViewById(tabIds[tab])).getText());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read and the request code is not checked. A denial leaves the
        // location fields as they were.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            readLocation();
    }

    /**
     * Stores the last known location in AppController.latitude/longitude and its city in
     * AppController.city. Without a location, or a city for it, the values stay as they are.
     */
    void readLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Uses a cached fix only: GPS first, then the network provider. No new fix is requested,
        // so when neither provider has one the method returns early.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null)
            return;
        AppController.getInstance().latitude = location.getLatitude();
        AppController.getInstance().longitude = location.getLongitude();
        try {
            // Asks for at most one address. A geocoder failure is logged, and the coordinates
            // already stored are kept.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (!addresses.isEmpty() && addresses.get(0).getLocality() != null)
                AppController.getInstance().city = addresses.get(0).getLocality();
        } catch (IOException e) {
            AppController.logMessage("Geocoder", e.toString());
        }
    }

    /**
     * The container holds one fragment at a time, so this returns null whenever another tab is
     * shown.
     */
    PersonalTrainingFragment trainingFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navigation_container);
        return fragment instanceof PersonalTrainingFragment ? (PersonalTrainingFragment) fragment : null;
    }

    /**
     * Shows the plan banner (plans and coupon) in place of the workouts on the training tab.
     */
    public void showPlans() {
        // Does nothing unless the training tab is the one on screen.
        PersonalTrainingFragment fragment = trainingFragment();
        if (fragment != null) {
            fragment.planBanner.setVisibility(View.VISIBLE);
            fragment.workoutsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * More's invite tile: the user's referral code, offered through the share sheet.
     */
    public void fetchReferralCode() {
        // The share sheet opens only when Referral passes a code to this listener.
        Referral.getReferralCode(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String code) {
                startActivity(Referral.shareIntent(code));
            }
        });
    }

    /**
     * Buys a plan ("all", "bw", "yoga" or "gym") through the store's billing; the result arrives in
     * onPurchasesUpdated.
     */
    public void purchasePlan(final String productId) {
        if (billingClient == null)
            billingClient = BillingClient.newBuilder(this).setListener(this).build();
        // startConnection runs on every purchase, not only the first. The flow is launched from
        // the setup callback once the connection reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any setup result other than OK shows a message and launches nothing.
                if (responseCode == BillingClient.BillingResponse.OK)
                    billingClient.launchBillingFlow(Navigation.this, BillingFlowParams.newBuilder().setSku(productId).setType(BillingClient.SkuType.SUBS).build());
                else
                    AppController.getInstance().showMessageDialog("Payments are not available right now. Please try again later!", Navigation.this);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * A completed purchase refreshes the subscription status; anything else leaves every plan as it was.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK code with a null purchase list also takes the message path, and so does any other
        // code, such as a user backing out of the store.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // Only the training tab refreshes; when another tab is shown, nothing is refreshed
            // here.
            if (trainingFragment() != null)
                trainingFragment().refreshSubscriptionStatus();
        } else {
            AppController.getInstance().showMessageDialog("Your payment was not completed, so no plan was activated.", this);
        }
    }

    /**
     * Asks the fitness details that Login counts (gender, date of birth, height, weight, goal and
     * intensity), sends them with updateProfile, then goes on with the pending workout id
     * (AppController.pendingWorkoutId) through PersonalTrainingFragment.loadProgress.
     */
    public void showQuestionsPopup() {
        // Builds a new dialog on each call. It closes only after the backend accepts the answers.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.questions_popup);
        dialog.findViewById(R.id.questions_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup gender = (RadioGroup) dialog.findViewById(R.id.questions_gender);
                RadioGroup goal = (RadioGroup) dialog.findViewById(R.id.questions_goal);
                RadioGroup intensity = (RadioGroup) dialog.findViewById(R.id.questions_intensity);
                String height = ((EditText) dialog.findViewById(R.id.questions_height)).getText().toString();
                String weight = ((EditText) dialog.findViewById(R.id.questions_weight)).getText().toString();
                Map<String, String> params = new HashMap<String, String>();
                try {
                    // The date is parsed as dd/MM/yyyy and sent as whole seconds since the epoch.
                    // An unparsable or empty field becomes "", which the check below rejects.
                    params.put("dob", "" + new SimpleDateFormat("dd/MM/yyyy").parse(((EditText) dialog.findViewById(R.id.questions_dob)).getText().toString()).getTime() / 1000);
                } catch (Exception e) {
                    params.put("dob", "");
                }
                // A checked id of -1 means no button in that group is selected.
                if (gender.getCheckedRadioButtonId() == -1 || goal.getCheckedRadioButtonId() == -1 || intensity.getCheckedRadioButtonId() == -1
                        || params.get("dob").isEmpty() || height.isEmpty() || weight.isEmpty()) {
                    AppController.getInstance().showToast("Please answer all the questions", Navigation.this, Toast.LENGTH_SHORT);
                    return;
                }
                // Goal and intensity are 1-based, as UserProfile sends them.
                params.put("gender", gender.indexOfChild(dialog.findViewById(gender.getCheckedRadioButtonId())) == 0 ? "M" : "F");
                // Gender above is M only for the first button and F for any other. For goal, the
                // third button, index 2, is sent as "3".
                params.put("goal", "" + (goal.indexOfChild(dialog.findViewById(goal.getCheckedRadioButtonId())) + 1));
                params.put("intensity", "" + (intensity.indexOfChild(dialog.findViewById(intensity.getCheckedRadioButtonId())) + 1));
                params.put("height", height);
                params.put("weight", weight);
                // Height and weight are sent as typed, with the unit fixed to kg.
                params.put("weight_units", "kg");
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                updateFitnessDetails(dialog, params);
            }
        });
        dialog.show();
    }

    /**
     * The same params map is the request body and, on success, the source of the values stored in
     * preferences, so what is saved matches what was sent.
     */
    void updateFitnessDetails(final Dialog dialog, final Map<String, String> params) {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.updateProfile),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        progressDialog.dismiss();
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("status")) {
                                // The answers are stored under the same keys as the form fields,
                                // while the unit goes under weight_unit and age comes from the
                                // server's reply.
                                for (String key : new String[]{"gender", "dob", "height", "weight", "goal", "intensity"})
                                    AppController.getInstance().preferencesEditor.putString(key, params.get(key));
                                AppController.getInstance().preferencesEditor.putString("weight_unit", "kg");
                                AppController.getInstance().preferencesEditor.putString("age", object.get("age").toString());
                                AppController.getInstance().preferencesEditor.putBoolean("updateFitnessDetails", true);
                                // Marks the pending workout's _question key false; loadProgress
                                // then resumes that same workout, with true as its second
                                // argument.
                                AppController.getInstance().preferencesEditor.putBoolean(AppController.getInstance().pendingWorkoutId + "_question", false);
                                AppController.getInstance().preferencesEditor.commit();
                                dialog.dismiss();
                                trainingFragment().loadProgress(AppController.getInstance().pendingWorkoutId, true);
                            } else {
                                // A false status or a parse error keeps the dialog open, so the
                                // answers can be sent again.
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", Navigation.this);
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", Navigation.this);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error also leaves the dialog open, after the spinner is closed.
                progressDialog.dismiss();
                AppController.getInstance().showErrorDialog(error, Navigation.this);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // No retry policy is set here, so Volley's default applies.
        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * PersonalTrainingFragment and WorkoutsFragment call this with false before they ask for the
     * subscription status, and with true when a trial is running.
     */
    public void onAcknowledged(boolean acknowledged) {
        // Only logs the value; nothing else here reacts to it.
        AppController.logMessage("onAcknowledged", "" + acknowledged);
    }
}
