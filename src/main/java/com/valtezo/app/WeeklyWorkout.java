/*
 * Shows one week of a workout program and opens a chosen day's exercises. onCreate reads the
 * "workout_id", "week" and "remaining" extras, fills the header and calls loadWeek. loadWeek posts
 * the id and week and, on success, keeps the reply's "workouts" array in days, fills workouts with
 * summary/day rows and stores baseUrl and subscribed. The adapter then calls openWorkout with a
 * day. openWorkout finds that day in days and passes its exercises to ExpandableList, so it relies
 * on loadWeek's reply having arrived.
 */
package com.valtezo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.ExpandableListView.ExpandableList;
import com.valtezo.app.adapter.WeeklyWorkoutAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.KeyValuePair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The workouts of the current week (extras day, week, start, remaining, workout_id). A row's value
 * is its day; openWorkout hands that day's exercises to ExpandableList, which reports the day done.
 */
public class WeeklyWorkout extends AppCompatActivity {
    ProgressDialog progressDialog;
    ListView workoutsList;
    /**
     * List rows: each pair holds a day's "summary" text and its "day" value, in the order of the
     * reply's array.
     */
    ArrayList<KeyValuePair> workouts = new ArrayList<>();
    /**
     * The raw array is kept so openWorkout can look up a day's exercises without another request.
     */
    JSONArray days = new JSONArray();
    String workoutId, baseUrl;
    int week;
    /**
     * Starts false, so a tap before loadWeek succeeds is treated as having no plan.
     */
    boolean subscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekly_workout);
        setTitle(R.string.screen_title_weekly_workout);
        workoutId = getIntent().getStringExtra("workout_id");
        // Without the extra the screen shows and requests week 1.
        week = getIntent().getIntExtra("week", 1);
        // programTitle holds the label of the program card that was tapped.
        ((TextView) findViewById(R.id.weekly_workout_title)).setText(AppController.getInstance().programTitle);
        ((TextView) findViewById(R.id.weekly_workout_week)).setText(getString(R.string.screen_weekly_workout_week, week));
        ((TextView) findViewById(R.id.weekly_workout_remaining)).setText(getString(R.string.screen_weekly_workout_remaining, getIntent().getStringExtra("remaining")));
        workoutsList = (ListView) findViewById(R.id.weekly_workout_list);
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        loadWeek();
    }

    void loadWeek() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.base_url) + getResources().getString(R.string.getWeeklyWorkout),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppController.logMessage("response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("status")) {
                                baseUrl = object.getString("baseUrl");
                                subscribed = object.getBoolean("subscribed");
                                // The rows are appended to workouts without clearing it, which
                                // works because loadWeek runs once, from onCreate.
                                days = object.getJSONArray("workouts");
                                for (int i = 0; i < days.length(); i++)
                                    workouts.add(new KeyValuePair(days.getJSONObject(i).getString("summary"), days.getJSONObject(i).getString("day")));
                                // "start" (from getProgress) tells whether today's workout is still to do.
                                workoutsList.setAdapter(new WeeklyWorkoutAdapter(WeeklyWorkout.this, workouts, object.getInt("day"), getIntent().getBooleanExtra("start", false)));
                            } else {
                                // Prefixing "" turns a null msg into the text "null" rather than
                                // failing in the dialog call.
                                AppController.getInstance().showMessageDialog("" + object.getString("msg"), WeeklyWorkout.this);
                            }
                        } catch (Exception e) {
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", WeeklyWorkout.this);
                        }
                        // Reached after both the status branches and the catch, so the dialog
                        // closes on every parsed or unparsed reply.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AppController.getInstance().showErrorDialog(error, WeeklyWorkout.this);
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("workout_id", workoutId);
                // Form values must be strings, so week is sent as its decimal text, e.g. 3 becomes
                // "3".
                params.put("week", "" + week);
                return params;
            }
        };
        AppController.getInstance().requestQueue.add(request);
    }

    /**
     * Opens the day's exercises. Without a plan or trial for this
     * program the plans are shown instead.
     */
    public void openWorkout(String day, boolean start) {
        // Without a subscription, the tap closes this screen and asks Navigation to show the plans
        // instead of opening the day.
        if (!subscribed) {
            AppController.getInstance().showToast("Choose a plan or apply a coupon to start your workouts", this, Toast.LENGTH_LONG);
            ((Navigation) Navigation.activity).showPlans();
            finish();
            return;
        }
        try {
            // Each entry whose "day" equals the tapped value starts ExpandableList, so duplicate
            // days in the reply would open it more than once.
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).getString("day").equals(day)) {
                    Intent intent = new Intent(this, ExpandableList.class);
                    // The exercises travel as JSON text, because an intent extra cannot carry a
                    // JSONArray.
                    intent.putExtra("exercises", days.getJSONObject(i).getJSONArray("exercises").toString());
                    // The "update" flag and the week, day, id and baseUrl extras go with the
                    // exercises to ExpandableList, which reports the day done.
                    intent.putExtra("update", true);
                    intent.putExtra("week", "" + week);
                    intent.putExtra("day", day);
                    intent.putExtra("workout_id", workoutId);
                    intent.putExtra("baseUrl", baseUrl);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            // A malformed entry is logged, and any matches before it have already started their
            // screens.
            AppController.logException(e);
        }
    }
}
