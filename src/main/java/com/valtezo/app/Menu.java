/*
 * Builds the settings menu screen. onCreate binds the rows, switches and three list dialogs,
 * restores each choice from AppController's shared preferences, and attaches click handlers. Each
 * handler writes a preference back, opens another activity, or launches an external intent.
 * Language and voice gender are picked from list dialogs, and their positions are stored as ints.
 * Resetting a program runs through the reset list, then a confirmation alert, then resetProgram,
 * which posts to the server and sets preference flags from the reply. onResume reloads the profile
 * picture, so it refreshes each time the screen comes back to the front.
 */
package com.valtezo.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.custom.CircleTransformation;
import com.valtezo.app.gfit.GoogleFit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Menu extends AppCompatActivity {

    /**
     * Web page opened by the like row when no installed activity handles the app-specific page
     * URI.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/fitapp";
    /**
     * Appended to the app page URI that the like row tries first.
     */
    public static String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";

    TextView languageText,genderText,nameText,phoneText,popupTitle;
    ImageView profilePicView;
    Dialog languageDialog,genderDialog,resetDialog;
    ListView languageListView,genderListView,resetListView;
    LinearLayout profileLayout,profileHeaderLayout,likeLayout,referLayout,voiceCoachLayout,voiceCoachGenderLayout,supportLayout,termsLayout,privacyLayout,
            faqLayout,logoutLayout,googleFitLayout,followLayout,resetLayout,subscribeLayout,disclaimerLayout;

    ArrayAdapter languageAdapter,genderAdapter,resetAdapter;

    /**
     * Display order matters: the stored value is the list position minus one, so inserting or
     * reordering entries changes which language every saved value maps to.
     */
    ArrayList<String> languages = new ArrayList<String>();
    /**
     * The position is stored as is under voice_coach_gender. When nothing is saved, 0 (Male) is
     * the default.
     */
    ArrayList<String> genders = new ArrayList<String>();
    ArrayList<String> programs = new ArrayList<String>();

    /**
     * Server tags matched by index to programs: position 0 sends bw and names Body Weight Workout
     * in the reply message. Both lists must keep the same length and order, or resetProgram sends
     * one tag while naming another program.
     */
    String[] tagNames = {"bw","yoga","gym"};

    Switch warmupSwitch,videoSwitch;

    /**
     * Created in onCreate and used by resetProgram. It is not cancelable, so each path that ends a
     * request has to dismiss it.
     */
    ProgressDialog progressDialog;

    /**
     * Opens a page in a custom tab with the primary color as its toolbar color and no page title.
     * The launch itself is left to AppController.openLink.
     */
    private void openInBrowser(String url) {

        Toast.makeText(this,"Please Wait !",Toast.LENGTH_SHORT).show();

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Set custom base colors
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setShowTitle(false);
        CustomTabsIntent customTabsIntent = builder.build();
        // Restricted to the Chrome package, so the page opens there instead of in whichever
        // browser would claim the URL. Without Chrome, that browser opens it.
        customTabsIntent.intent.setPackage("com.android.chrome");
        // The string is parsed into a Uri here, so callers pass plain text addresses.
        AppController.getInstance().openLink(this, customTabsIntent, Uri.parse(url));
    }

    /**
     * Asks the server to reset one program and, on success, updates that program's preference
     * flags. tag is sent as the form field tag, and position only picks the name shown in the
     * success message. The reset list dialog is dismissed only on success, so after a failure it
     * stays open for another choice.
     */
    private void resetProgram(final String tag, final int position){

        progressDialog.show();
        AppController.logMessage("resetProgram",getResources().getString(R.string.base_url) + getResources().getString(R.string.resetProgram));

        StringRequest stringRequest = new StringRequest(Request.Method.POST,getResources().getString(R.string.base_url) + getResources().getString(R.string.resetProgram),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        AppController.logMessage("response",response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws if status is missing or not a boolean, and that
                            // sends the reply to the catch below.
                            Boolean status = jsonObject.getBoolean("status");
                            if (status) {
                                resetDialog.dismiss();
                                AppController.getInstance().showMessageDialog("Your " + programs.get(position) + " has been successfully reset !", Menu.this);
                                // The key is the id returned by the server, not the tag that was
                                // sent: for an id X the reply sets X_question to true and X to
                                // false. Both edits reach storage together on the commit below.
                                AppController.getInstance().preferencesEditor.putBoolean(jsonObject.getString("id") + "_question", true);
                                AppController.getInstance().preferencesEditor.putBoolean(jsonObject.getString("id"), false);
                                AppController.getInstance().preferencesEditor.commit();

                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", Menu.this);
                            }
                        } catch (Exception e) {

                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", Menu.this);
                        }
                        // Reached after every branch above, including the catch, so the spinner
                        // closes whatever the body held.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path needs its own dismiss because the response listener never runs
                // when the request fails.
                progressDialog.dismiss();
                AppController.logMessage("error", ""+error.toString());
                AppController.getInstance().showErrorDialog(error, Menu.this);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Declares form encoding to match the body that Volley builds from getParams for a
                // POST request.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // An empty string is sent when no token is saved; what happens then depends on the
                // server's reply.
                params.put("token", AppController.getInstance().preferences.getString("token",""));
                params.put("tag", tag);

                AppController.logMessage("params",""+params.toString());

                return params;
            }

        };

        // The timeout is read from AppController each time Volley asks for it, and no retry is
        // made: the retry callback here logs the error and rethrows it.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        AppController.logMessage("request","resetProgram :sent");
        // The request runs off the main thread, and both listeners are called back on it, so they
        // can touch dialogs directly.
        AppController.getInstance().requestQueue.add(stringRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);


        warmupSwitch = (Switch) findViewById(R.id.warmupSwitch);
        videoSwitch = (Switch) findViewById(R.id.videoSwitch);

        likeLayout = (LinearLayout) findViewById(R.id.like);
        followLayout = (LinearLayout) findViewById(R.id.follow);
        subscribeLayout = (LinearLayout) findViewById(R.id.subscribe);

        languageDialog = new Dialog(this,android.R.style.Theme_Holo_Dialog);
        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been set. The other two dialogs follow the same order.
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        languageDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        // All three dialogs share this layout, so each list is looked up through its own dialog
        // and not through the activity.
        languageDialog.setContentView(R.layout.list_popup_light);

        genderDialog = new Dialog(this,android.R.style.Theme_Holo_Dialog);
        genderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        genderDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        genderDialog.setContentView(R.layout.list_popup_light);

        resetDialog = new Dialog(this,android.R.style.Theme_Holo_Dialog);
        resetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resetDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        resetDialog.setContentView(R.layout.list_popup_light);

        // Must exist before any click can reach resetProgram, which shows it without a null check.
        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);


        // With Mute at position 0, stored values run from -1 (Mute) to 8 (Turkish), and the
        // default of 1 shows English.
        languages.add("Mute");
        languages.add("Chinese");
        languages.add("English");
        languages.add("French");
        languages.add("Italian");
        languages.add("Japanese");
        languages.add("Portuguese");
        languages.add("Spanish");
        languages.add("Russian");
        languages.add("Turkish");

        genders.add("Male");
        genders.add("Female");


        // Same order as tagNames, which the reset flow relies on.
        programs.add("Body Weight Workout");
        programs.add("Yoga Workout");
        programs.add("Gym Workout");

        languageListView = (ListView) languageDialog.findViewById(R.id.popup_listView);
        languageAdapter = new ArrayAdapter(this,R.layout.custome_simple_list_item_light,languages);
        languageListView.setAdapter(languageAdapter);

        genderListView = (ListView) genderDialog.findViewById(R.id.popup_listView);
        genderAdapter = new ArrayAdapter(this,R.layout.custome_simple_list_item_light,genders);
        genderListView.setAdapter(genderAdapter);

        popupTitle = (TextView) resetDialog.findViewById(R.id.popupTitle);
        resetListView = (ListView) resetDialog.findViewById(R.id.popup_listView);
        resetAdapter = new ArrayAdapter(this,R.layout.custome_simple_list_item_light,programs);
        resetListView.setAdapter(resetAdapter);
        // Only the reset dialog shows the shared layout's title view. The language and gender
        // dialogs keep the layout's own visibility for it.
        popupTitle.setVisibility(View.VISIBLE);
        popupTitle.setText("Select a Program to Reset");

        languageText = (TextView) findViewById(R.id.language);
        genderText = (TextView) findViewById(R.id.gender);
        googleFitLayout = (LinearLayout)findViewById(R.id.googleFitLL);
        profileHeaderLayout = (LinearLayout) findViewById(R.id.profileHeader);
        profileLayout = (LinearLayout) findViewById(R.id.profile);
        referLayout = (LinearLayout) findViewById(R.id.refer);
        voiceCoachLayout = (LinearLayout) findViewById(R.id.voiceCoach);
        voiceCoachGenderLayout = (LinearLayout) findViewById(R.id.voiceCoachGender);
        supportLayout = (LinearLayout) findViewById(R.id.support);
        termsLayout = (LinearLayout) findViewById(R.id.terms);
        disclaimerLayout = (LinearLayout) findViewById(R.id.disclaimer);
        privacyLayout = (LinearLayout) findViewById(R.id.privacy);
        faqLayout = (LinearLayout) findViewById(R.id.faq);
        logoutLayout = (LinearLayout) findViewById(R.id.logout);
        resetLayout = (LinearLayout) findViewById(R.id.reset);


        // the stored language is the list position minus one, so "Mute" is stored as -1
        languageText.setText("Voice Coach : "+languages.get(AppController.getInstance().preferences.getInt("language",1)+1));
        // The stored value is used directly as an index, so it must be 0 or 1.
        genderText.setText("Voice Gender : "+genders.get(AppController.getInstance().preferences.getInt("voice_coach_gender",0)));

        profilePicView = (ImageView) findViewById(R.id.profiePic);
        nameText = (TextView) findViewById(R.id.name);
        phoneText = (TextView) findViewById(R.id.ph);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Menu");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both fields show empty text when nothing is saved.
        nameText.setText(AppController.getInstance().preferences.getString("name",""));
        phoneText.setText(AppController.getInstance().preferences.getString("ph",""));


        // The checked state is restored before the listeners are attached below, so restoring does
        // not fire them. Attaching the listeners first would commit the same value again on every
        // screen open.
        warmupSwitch.setChecked(AppController.getInstance().preferences.getBoolean("warmup",true));
        videoSwitch.setChecked(AppController.getInstance().preferences.getBoolean("autoplay",true));


        warmupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.logMessage("onCheckedChanged",""+isChecked);

                // Committed at once, so the choice is on disk even if the screen is left right
                // after the toggle.
                AppController.getInstance().preferencesEditor.putBoolean("warmup",isChecked);
                AppController.getInstance().preferencesEditor.commit();
            }
        });
        videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.logMessage("onCheckedChanged",""+isChecked);

                AppController.getInstance().preferencesEditor.putBoolean("autoplay",isChecked);
                AppController.getInstance().preferencesEditor.commit();
            }
        });

        profileHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header and the profile row both open the same screen. A picture changed
                // there shows on return through onResume.
                startActivity(new Intent(Menu.this,UserProfile.class));
            }
        });

        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(Menu.this,"Please Wait !",Toast.LENGTH_SHORT).show();

                Intent facebookAppIntent;
                // The app URI is tried first. If no installed activity handles it, startActivity
                // throws ActivityNotFoundException and the web page is opened instead.
                try {
                    // using the facebook app
                    facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+FACEBOOK_PAGE_ID));
                    startActivity(facebookAppIntent);
                }
                catch(ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(FACEBOOK_URL)));
                }
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(Menu.this,"Please Wait !",Toast.LENGTH_SHORT).show();

                Uri uri = Uri.parse("http://instagram.com/_u/fitapp");
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                // Pinning the package makes the intent resolve only to that app. If it is not
                // installed, startActivity throws and the catch opens the plain web profile
                // instead.
                instagramIntent.setPackage("com.instagram.android");

                try {
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/fitapp")));
                }
            }
        });

        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(Menu.this,"Please Wait !",Toast.LENGTH_SHORT).show();

                // Unlike the like and follow rows, this has no fallback: the view intent goes to
                // whatever handles the link.
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.youtube.com/channel/YOUR_YOUTUBE_CHANNEL_ID")));
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Menu.this,UserProfile.class));
            }
        });
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDialog.show();
            }
        });
        googleFitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Menu.this,GoogleFit.class));
            }
        });
        referLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Menu.this,Referral.class));
            }
        });
        voiceCoachGenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderDialog.show();
            }
        });
        voiceCoachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageDialog.show();
            }
        });
        genderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is both the label index and the stored value: tapping Female
                // shows Female and stores 1.
                genderText.setText("Voice Gender : "+genders.get(position));
                genderDialog.dismiss();
                AppController.getInstance().preferencesEditor.putInt("voice_coach_gender",position);
                AppController.getInstance().preferencesEditor.commit();
            }
        });
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                languageText.setText("Voice Coach : "+languages.get(position));
                languageDialog.dismiss();
                // Stores the position minus one. Tapping French (position 3) saves 2; onCreate
                // later reads 2, adds one and shows French again. Mute at position 0 saves -1.
                AppController.getInstance().preferencesEditor.putInt("language",position-1);
                AppController.getInstance().preferencesEditor.commit();

            }
        });

        resetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The alert is not cancelable, so back or an outside tap won't close it. Only YES
                // or NO close it, and only YES sends the request.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Menu.this);

                // set dialog message
                alertDialogBuilder.setMessage("Are you sure you want to reset " + programs.get(position) + " ?")
                        .setCancelable(false)
                        .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                // The reset list stays open behind the alert; resetProgram closes
                                // it only after the server confirms.
                                resetProgram(tagNames[position],position);
                            }
                        })

                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });

                // create and show alert dialog
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.setTitle("Message");
                dialog.show();
            }
        });


        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(Menu.this,"Please Wait !",Toast.LENGTH_SHORT).show();
                try {
                    // The mailto URI carries the address, and the subject and body go as extras.
                    // The body ends with the saved name and phone, or with empty lines when none
                    // are saved.
                    String emailId = "care@fitapp.example";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + emailId));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "FitApp Android User");
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi" + "\n\n" + "Type your query here" + "\n\n" + "Thanks" + "\n" + AppController.getInstance().preferences.getString("name", "") + "\n" + AppController.getInstance().preferences.getString("ph", ""));

                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!",Menu.this);
                }
            }
        });

        disclaimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The disclaimer, terms, privacy and FAQ rows all go through openInBrowser and
                // differ only in the page they pass.
                openInBrowser("https://www.fitapp.example/disclaimer.html");
            }
        });

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInBrowser("https://www.fitapp.example/terms.html");
            }
        });


        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInBrowser("https://www.fitapp.example/privacy.html");
            }
        });


        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInBrowser("https://www.fitapp.example/faq.html");
            }
        });


        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The device id is read before clear so it can be put back. On commit the editor
                // applies clear first and then the pending puts, so did survives while every other
                // saved value, the token included, is removed.
                String deviceId = AppController.getInstance().preferences.getString("did","");
                AppController.getInstance().preferencesEditor.clear();
                AppController.getInstance().preferencesEditor.putString("did",deviceId);
                AppController.getInstance().preferencesEditor.commit();
                Intent intent = new Intent(Menu.this,Login.class);
                startActivity(intent);
                // finish removes the menu, so back from Login does not return to it. Other
                // activities further down the back stack are not touched here.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is handled by finishing, so it returns to whichever screen opened the menu.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only at creation, so a picture changed elsewhere shows when
        // the user returns. The saved address is loaded through a circle crop, and the placeholder
        // shows until the load finishes.
        Glide.with(this)
                .load(AppController.getInstance().preferences.getString("pic", ""))
                .placeholder(R.drawable.circular_user_place_holder)
                .transform(new CircleTransformation(this))
                .into(profilePicView);
    }
}
