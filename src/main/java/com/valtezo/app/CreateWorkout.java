/*
 * Collects a workout request from the user (goal, intensity, body weight and one focus area),
 * posts it to the server, and opens ExpandableList with the exercises that come back. onCreate
 * loads the saved weight and unit, fills the three option lists, builds two list dialogs and wires
 * every listener. goalIndex and intensityIndex stay at -1 until a dialog row is picked. After that
 * they hold a 1-based code. The create button checks all inputs before calling
 * requestWorkoutExercises. Its getParams reads the weight field, unit label, indexes and
 * selectedFocus when the body is built. On a successful reply the activity starts the next screen
 * and finishes itself.
 */
package com.valtezo.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.valtezo.app.ExpandableListView.ExpandableList;
import com.valtezo.app.custom.AnimatedProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateWorkout extends AppCompatActivity implements View.OnClickListener {

    Button createWorkoutButton;
    TextView goalText, intensityText,weightUnitsText;
    EditText weightInput;

    ListView goalList, intensityList;

    ImageView absCoreView, armsView, legsView, buttView, upperBodyView, fullBodyView;
    ArrayAdapter goalAdapter, intensityAdapter;
    Dialog goalDialog, intensityDialog;
    LinearLayout parentLayout;

    ProgressDialog progressDialog;
    /**
     * The position of each label in these lists, plus one, is the code sent to the server, so
     * their order fixes the codes.
     */
    ArrayList<String> intensityLevels = new ArrayList<>();
    ArrayList<String> goalNames = new ArrayList<>();

    /**
     * Holds focus codes "1" to "6" as strings. It is created in onCreate, and each focus tap
     * clears it and adds the single tapped code.
     */
    ArrayList<String> selectedFocus;
    /**
     * Indexed by focus code minus one: code "1" gives "Abs & Core" and "6" gives "Full Body". It
     * must stay in step with the codes set in onClick.
     */
    ArrayList<String> focusNames = new ArrayList<>();

    /**
     * -1 means nothing has been picked yet. After a pick each holds position plus one, so 1 to 3.
     */
    int intensityIndex=-1,goalIndex=-1;

    /**
     * weightUnit and weight come from preferences in onCreate and only set the first text of the
     * unit label and weight field.
     */
    String title,workoutId,tag,weightUnit="",weight="";

    /**
     * Puts all six focus views back to the unselected drawable with tag "0" and empties
     * selectedFocus. onClick reads the tag to tell a view's state.
     */
    private void resetFocusBackgrounds(){
        selectedFocus.clear();
        absCoreView.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
        absCoreView.setTag("0");
        armsView.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
        armsView.setTag("0");
        legsView.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
        legsView.setTag("0");
        buttView.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
        buttView.setTag("0");
        upperBodyView.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
        upperBodyView.setTag("0");
        fullBodyView.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
        fullBodyView.setTag("0");
    }

    /**
     * Shows the non-cancelable progress dialog and queues a POST. Every path through both
     * listeners dismisses the dialog again.
     */
    public void requestWorkoutExercises(){
        progressDialog.show();
        AppController.logMessage("getWorkoutExercises", "" + getResources().getString(R.string.base_url) + getResources().getString(R.string.getWorkoutExercises));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.getWorkoutExercises),

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // response
                        AppController.logMessage("response", response);
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);

                            //Check if request successful or not
                            if(jsonRootObject.getBoolean("status")) {

                                // Builds the label passed on as the focus extra. Each code is
                                // turned into the name at index code minus one, and names are
                                // joined with " . ". For ["3"] this gives "Legs".
                                String focus="";

                                for (int i = 0 ; i < selectedFocus.size(); i++){

                                    focus=focus+focusNames.get(
                                            Integer.parseInt(selectedFocus.get(i))-1

                                    );

                                    if (i!=selectedFocus.size()-1){
                                        focus=focus+" . ";
                                    }
                                }

                                //Getting Json array from json objects
                                JSONArray day1Exercises = jsonRootObject.getJSONArray("exercises");

                                // The exercises go on as raw JSON text. workout_id comes from this
                                // screen's own intent, and update, week and day are fixed values.
                                Intent intent = new Intent(CreateWorkout.this,ExpandableList.class);
                                intent.putExtra("exercises", day1Exercises.toString());
                                intent.putExtra("focus", focus);
                                intent.putExtra("workout_id", workoutId);
                                intent.putExtra("update", false);
                                intent.putExtra("week", "0");
                                intent.putExtra("day", "0");
                                startActivity(intent);
                                // Finishing removes this form from the back stack, so Back from
                                // the exercise list does not return to it.
                                finish();
                            }else {
                                // Reached when the server answers with status false.
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", CreateWorkout.this);
                            }
                        } catch (Exception e) {
                            // Any JSON problem, such as a missing status or exercises key, ends up
                            // here and shows the generic dialog.
                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", CreateWorkout.this);
                        }
                        // Runs after success, a false status or a caught exception, so the dialog
                        // closes in each case.
                        progressDialog.dismiss();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network and server failures never reach onResponse, so the dialog is
                        // closed here before AppController shows the error.
                        progressDialog.dismiss();
                        AppController.logMessage("error", ""+volleyError.toString());
                        AppController.getInstance().showErrorDialog(
                                volleyError,
                                CreateWorkout.this
                        );
                    }
                }
        ) {
            // Declares the form-encoded body that Volley builds from getParams.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // Volley calls this when it builds the body, so it reads the form as it is at that
            // moment, not when the request object was created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Add your parameters
                Map<String, String> params = new HashMap<String, String>();

                String newWeightValue = weightInput.getText().toString();

                //update weight to kg
                String weightKG;
                // The field counts as pounds whenever the unit label contains "lbs" and is
                // converted to kilograms: 172 × 0.453592 = 78.017824. With "kg" the text is sent
                // unchanged.
                if (weightUnitsText.getText().toString().contains("lbs"))
                    weightKG = ""+ Double.parseDouble(newWeightValue) * 0.453592;
                else
                    weightKG = newWeightValue;

                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("workout_id", workoutId);
                params.put("weight", weightKG);
                // Both indexes are already 1-based, so picking "Hard" sends intensity "3".
                params.put("intensity", "" + intensityIndex);
                params.put("goal", "" + goalIndex);
                // This is ArrayList's text form with the brackets swapped for parentheses, so
                // ["5"] is sent as "(5)".
                params.put("focus", "" + selectedFocus.toString().replace("[","(").replace("]",")"));

                // keep the token out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                AppController.logMessage("params", ""+loggedParams.toString());
                return params;
            }

        };
        // Timeout and retry count come from AppController, so all requests share the same values.
        // retry() logs the error and rethrows it, so the error listener runs.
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
        AppController.logMessage("request", "getWorkoutExercises :sent");
        AppController.getInstance().requestQueue.add(stringRequest);
    }

    /**
     * Uses the root layout's window token, so the keyboard hides whichever field has focus. A
     * failure here is only logged.
     */
    public void hideSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(parentLayout.getWindowToken(), 0);
        } catch (Exception e) {
            AppController.logMessage("Exception","hideSoftKeyboard"+e.toString());
        }
    }

    /**
     * Handles taps on the six focus images.
     */
    @Override
    public void onClick(View v) {

        hideSoftKeyboard();
        // The reset runs first, so the tapped view's tag is "0" when it is checked below. Only the
        // tapped focus ends up highlighted and stored.
        resetFocusBackgrounds();

        String focus="";
        if (v.getTag().equals("0")){
             v.setBackground(getResources().getDrawable(R.drawable.circular_accentcolorgradient));
            v.setTag("1");

            // Maps the view to its focus code. R.id.legs gives "3", which requestWorkoutExercises
            // later turns into "Legs".
            switch (v.getId()) {

                case R.id.abs_core:
                    focus="1";
                    break;

                case R.id.arms:
                    focus="2";
                    break;

                case R.id.legs:
                    focus="3";
                    break;

                case R.id.butt:
                    focus="4";
                    break;

                case R.id.upper_body:
                    focus="5";
                    break;

                case R.id.full_body:
                    focus="6";
                    break;
            }
        }else {
            v.setBackground(getResources().getDrawable(R.drawable.circular_backgroundcolor));
            v.setTag("0");

            switch (v.getId()) {

                case R.id.abs_core:
                    focus="1";
                    break;

                case R.id.arms:
                    focus="2";
                    break;

                case R.id.legs:
                    focus="3";
                    break;

                case R.id.butt:
                    focus="4";
                    break;

                case R.id.upper_body:
                    focus="5";
                    break;

                case R.id.full_body:
                    focus="6";
                    break;
            }
        }

        // selectedFocus was emptied by the reset, so after this it holds just this one code.
        selectedFocus.add(focus);
        AppController.logMessage("focus",selectedFocus.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_workout);

        // Created before any listener is attached, because onClick, the create button and
        // getParams all read it.
        selectedFocus = new ArrayList<>();

        weightUnit = AppController.getInstance().preferences.getString("weight_unit","");
        weight = AppController.getInstance().preferences.getString("weight","");

        AppController.logMessage("localWeightUnit","localWeightUnit"+weightUnit);
        AppController.logMessage("localWeightA","localWeightA"+weight);
        //fall back to default weight
        if (weight.length() == 0) {
            weightUnit = "kg";
            weight = "78";
        }

        // The saved weight is taken as kilograms and shown in pounds when that unit is saved. For
        // example 78 / 0.453592 ≈ 171.96, printed with Double's full precision.
        if (weightUnit.contains("lbs")) {
            //convert weight to lbs
            weight = ""+ Double.parseDouble(weight) / 0.453592;
        }
        AppController.logMessage("localWeightB",""+weight);

        progressDialog = new AnimatedProgressDialog(
                this,
                R.style.CustomDialogTheme);

        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // workoutId goes into both the request body and the next screen's intent. title forms the
        // toolbar text "Create <title> Workout".
        workoutId = getIntent().getStringExtra("workout_id");
        title = getIntent().getStringExtra("title");
        tag = getIntent().getStringExtra("tag");

        intensityLevels.add("Easy");
        intensityLevels.add("Medium");
        intensityLevels.add("Hard");

        goalNames.add("Lose Weight");
        goalNames.add("Gain Muscle");
        goalNames.add("Become Fit");

        focusNames.add("Abs & Core");
        focusNames.add("Arms");
        focusNames.add("Legs");
        focusNames.add("Butt");
        focusNames.add("Upper Body");
        focusNames.add("Full Body");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Create "+title+" Workout");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        createWorkoutButton = (Button)findViewById(R.id.createWorkout);
        weightUnitsText = (TextView) findViewById(R.id.weight_units);
        goalText = (TextView) findViewById(R.id.goal);
        intensityText = (TextView) findViewById(R.id.intensity);
        parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
        weightInput = (EditText) findViewById(R.id.weight_value);
        weightUnitsText.setText(weightUnit);
        weightInput.setText(weight);

        absCoreView = (ImageView) findViewById(R.id.abs_core);
        armsView = (ImageView) findViewById(R.id.arms);
        legsView = (ImageView) findViewById(R.id.legs);
        buttView = (ImageView) findViewById(R.id.butt);
        upperBodyView = (ImageView) findViewById(R.id.upper_body);
        fullBodyView = (ImageView) findViewById(R.id.full_body);

        absCoreView.setOnClickListener(this);
        armsView.setOnClickListener(this);
        legsView.setOnClickListener(this);
        buttView.setOnClickListener(this);
        upperBodyView.setOnClickListener(this);
        fullBodyView.setOnClickListener(this);

        absCoreView.setTag("0");
        armsView.setTag("0");
        legsView.setTag("0");
        buttView.setTag("0");
        upperBodyView.setTag("0");
        fullBodyView.setTag("0");

        // custom dialog
        intensityDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
        // Both dialogs inflate the same list_popup layout, so each ListView must be looked up
        // inside its own dialog, as done below.
        intensityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        intensityDialog.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        intensityDialog.setContentView(R.layout.list_popup);

        goalDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
        goalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        goalDialog.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        goalDialog.setContentView(R.layout.list_popup);

        // list views of the dialogs and their adapters
        goalList = (ListView) goalDialog.findViewById(R.id.popup_listView);
        intensityList = (ListView) intensityDialog.findViewById(R.id.popup_listView);

        intensityAdapter = new ArrayAdapter(this,
                R.layout.custome_simple_list_item, intensityLevels);
        goalAdapter = new ArrayAdapter(this,
                R.layout.custome_simple_list_item, goalNames);
        goalList.setAdapter(goalAdapter);
        intensityList.setAdapter(intensityAdapter);

        createWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order (goal, intensity, weight, focus), and only the first missing
                // item is reported in a toast. The weight check refuses empty text or exactly "0".
                String error = "";

                if (goalIndex==-1){
                    error="Select Goal";
                }else if (intensityIndex==-1){
                    error="Select Intensity";
                }else if (weightInput.getText().toString().equals("0") || weightInput.getText().toString().isEmpty() || weightInput.getText().toString().length() ==0){
                    error="Enter Weight";
                }else if (selectedFocus.size() == 0){
                    error="Select focus";
                }

                if (error.length()==0){

                    // Reached only when all four inputs are set.
                    requestWorkoutExercises();

                }else {
                    Toast.makeText(CreateWorkout.this,error,Toast.LENGTH_SHORT).show();
                }

            }
        });

        goalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                goalDialog.dismiss();
                goalText.setText(goalNames.get(position));
                // Stores position plus one, so "Lose Weight" gives 1 and "Become Fit" gives 3.
                goalIndex = position;
                goalIndex=goalIndex+1;
            }
        });

        intensityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                intensityDialog.dismiss();
                intensityText.setText(intensityLevels.get(position));
                // Same scheme as the goal: "Easy" gives 1 and "Hard" gives 3.
                intensityIndex = position;
                intensityIndex=intensityIndex+1;
            }
        });

        goalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goalDialog.show();

            }
        });

        intensityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                intensityDialog.show();

            }
        });
        // Only swaps the label between kg and lbs. The number in weightInput is not converted, and
        // getParams decides by this label at send time.
        weightUnitsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (weightUnitsText.getText().toString().contains("kg")){
                    weightUnitsText.setText("lbs");
                }else {
                    weightUnitsText.setText("kg");
                }
            }
        });

        // Tapping the background hides the keyboard.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideSoftKeyboard();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
