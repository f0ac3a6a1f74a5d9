/*
 * Shows the locally stored notifications in a list and, through loadPostDetails, fetches one post
 * from the server and opens it. onCreate reads the notifications once from AppController and hands
 * them to NotificationAdapter; an empty result only adds a toast. loadPostDetails posts the saved
 * token with a post id and builds a WorkoutSession from the reply's feed object. It stores that
 * session in AppController.selectedPost and then starts SinglePost with the group name and id as
 * extras. A non-cancelable progress dialog covers the request and is closed on every outcome.
 */
package com.valtezo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtezo.app.adapter.NotificationAdapter;
import com.valtezo.app.custom.AnimatedProgressDialog;
import com.valtezo.app.model.NoteRecord;
import com.valtezo.app.model.WorkoutSession;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Notifications extends AppCompatActivity {

    ProgressDialog progressDialog;

    NotificationAdapter notificationsAdapter;
    private ListView notificationsListView;
    /**
     * Filled once in onCreate and shared with the adapter, so the list shows whatever this result
     * holds.
     */
    private RealmResults<NoteRecord> notifications;


    /**
     * Requests one post by id and opens it in SinglePost. onCreate must have run first, since
     * progressDialog is created there and shown here without a check.
     */
    public void loadPostDetails(final String postID) {

        progressDialog.show();
        AppController.logMessage("getPostDetails",getResources().getString(R.string.base_url) + getResources().getString(R.string.getPostDetails));
        StringRequest stringRequest = new StringRequest(Request.Method.POST,getResources().getString(R.string.base_url) + getResources().getString(R.string.getPostDetails),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        AppController.logMessage("response",response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Boolean status = jsonObject.getBoolean("status");
                            if (status) {

                                // The feed is turned to text first so an empty string can be told
                                // apart from an object. A reply with feed set to an empty string
                                // shows the error message, while a reply with no feed key throws
                                // here and lands in the catch.
                                String feedText = jsonObject.get("feed").toString();
                                if(!feedText.isEmpty()){
                                    String baseUrl = jsonObject.getString("baseUrl");

                                    // If feed is non-empty text and not an object, this throws and
                                    // the reply also reaches the catch.
                                    JSONObject feedObj = jsonObject.getJSONObject("feed");

                                    // Each field is read with get and toString. A missing key
                                    // throws JSONException, while a JSON null becomes the text
                                    // null and does not raise an error.
                                    String mPostID = feedObj.get("id").toString();
                                    String mVimeoUrl = feedObj.get("vimeo").toString();
                                    String mYoutubeVideo = feedObj.get("youtube").toString();
                                    // The image address is baseUrl and pic joined with no
                                    // separator: b/ with p.jpg gives b/p.jpg. Any slash has to
                                    // come from one of the two values.
                                    String mImage = baseUrl + feedObj.get("pic").toString();
                                    String mTitle = feedObj.get("title").toString();
                                    String mSubtext = feedObj.get("subtext").toString();
                                    String mDate = feedObj.get("timestamp").toString();
                                    String mLink = feedObj.get("link").toString();
                                    String mDetails = feedObj.get("details").toString();
                                    String mType = feedObj.get("type").toString();

                                    // The post is handed over through AppController.selectedPost
                                    // and is set before startActivity. Only groupName and groupId
                                    // travel as intent extras.
                                    AppController.getInstance().selectedPost = new WorkoutSession(mPostID,"",mType,mVimeoUrl,mYoutubeVideo,mImage,mTitle,mSubtext,mDate,mLink,mDetails,"","");


                                    Intent intent = new Intent(Notifications.this,SinglePost.class);
                                    // groupName is read from the top level of the reply, but
                                    // groupId comes from the feed object.
                                    intent.putExtra("groupName",jsonObject.get("groupName").toString());
                                    intent.putExtra("groupId",feedObj.get("group_id").toString());
                                    startActivity(intent);

                                }
                                else{
                                    AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!",Notifications.this);
                                }
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!",Notifications.this);
                            }
                        } catch (Exception e) {

                            AppController.logMessage("e", e.toString());
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !",Notifications.this);
                        }
                        // Reached after every branch, the catch included, so the spinner closes
                        // whatever the reply held.
                        progressDialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The response listener does not run on a failed request, so the error path
                // dismisses the spinner itself.
                progressDialog.dismiss();
                AppController.logMessage("error", ""+error.toString());
                AppController.getInstance().showErrorDialog(error, Notifications.this);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // An empty string is sent when no token is saved; the reply then decides which
                // message is shown.
                params.put("token", AppController.getInstance().preferences.getString("token",""));
                params.put("postID", postID);

                AppController.logMessage("params",""+params.toString());

                return params;
            }

        };

        // The timeout comes from AppController, and the retry callback here logs the error and
        // rethrows it, so a failed attempt goes to the error listener.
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
        AppController.logMessage("request","getPostDetails :sent");
        AppController.getInstance().requestQueue.add(stringRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        progressDialog = new AnimatedProgressDialog(this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Notifications");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        notificationsListView = (ListView) findViewById(R.id.notificationsListView);

        // Read once here; returning to this screen while it stays alive does not read the
        // notifications again.
        notifications = AppController.getInstance().getNotifications();
        notificationsAdapter = new NotificationAdapter(this,notifications);
        notificationsListView.setAdapter(notificationsAdapter);
        // Asks the list to redraw from the adapter right after it is attached.
        notificationsAdapter.notifyDataSetChanged();

        // An empty result only shows a toast, and the screen stays open with an empty list.
        if(notifications.size() == 0){
            AppController.getInstance().showToast("No Notifications!",Notifications.this, Toast.LENGTH_SHORT);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is handled by finishing, which returns to whichever screen opened this one.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
