/*
 * Shows a group's feed of posts fetched from the server, and opens a post when it is tapped.
 * onCreate reads the group id and title from the launching intent, then builds the progress
 * dialog, list adapter and retry view before calling loadFeed. loadFeed sends the stored token and
 * group id as form fields through Volley's shared queue. Its success listener rebuilds the posts
 * list that the adapter shares, and its error listener shows a retry view that calls loadFeed
 * again. A tap hands the matching post to openPost, which is static and needs only an Activity and
 * a post.
 */
package com.valtezo.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.valtezo.app.adapter.NewsFeedAdapter;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.WorkoutSession;
import com.valtezo.app.custom.AnimatedProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNewsFeed extends AppCompatActivity {
    ProgressDialog progressDialog;
    ListView listView;
    NewsFeedAdapter feedAdapter;
    /**
     * Shared by reference with feedAdapter in onCreate, so loadFeed edits this list in place and
     * then notifies the adapter, rather than swapping in a new list.
     */
    ArrayList<WorkoutSession> posts =new ArrayList<>();
    TextView tryAgainView;

    /**
     * Replaced in onCreate by the groupId intent extra before the first loadFeed, and sent as the
     * groupId form field on every request.
     */
    String groupId="";
    /**
     * Must run after onCreate has set progressDialog, tryAgainView and feedAdapter, since both
     * listeners use them. Each call queues a fresh request, and the non-cancelable dialog blocks
     * the screen until one of the listeners dismisses it.
     */
    public void loadFeed() {
        progressDialog.show();
        AppController.logMessage("getFeed", getResources().getString(R.string.base_url) + getResources().getString(R.string.getFeed));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url) + getResources().getString(R.string.getFeed),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Any delivered response, even one with status false, hides the retry
                        // view, so the view stays up only after a network-level failure.
                        tryAgainView.setVisibility(View.GONE);
                        AppController.logMessage("response", s);
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.getBoolean("status")) {
                                // Only a feed that is literally an empty string counts as no
                                // posts. An empty JSON array prints as [], so it passes this
                                // check, clears posts and leaves an empty list on screen.
                                if (!object.get("feed").toString().isEmpty()) {
                                    String baseUrl = object.getString("baseUrl");
                                    JSONArray jsonArray = object.getJSONArray("feed");
                                    // Clearing happens only after status, feed and baseUrl have
                                    // been read. A missing key in a later item throws mid-loop,
                                    // which leaves posts partly filled; the catch below tells the
                                    // adapter of them.
                                    posts.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String id = jsonArray.getJSONObject(i).get("id").toString();
                                        String user_id = jsonArray.getJSONObject(i).get("user_id").toString();
                                        String vimeo = jsonArray.getJSONObject(i).get("vimeo").toString();
                                        String youtube = jsonArray.getJSONObject(i).get("youtube").toString();
                                        // Image paths arrive relative to baseUrl; for example, a
                                        // baseUrl of uploads/ and a pic of a.jpg give
                                        // uploads/a.jpg.
                                        String pic = baseUrl+jsonArray.getJSONObject(i).get("pic").toString();
                                        String title = jsonArray.getJSONObject(i).get("title").toString();
                                        String subtext = jsonArray.getJSONObject(i).get("subtext").toString();
                                        String timestamp = jsonArray.getJSONObject(i).get("timestamp").toString();
                                        String link = jsonArray.getJSONObject(i).get("link").toString();
                                        String details = jsonArray.getJSONObject(i).get("details").toString();
                                        String type = jsonArray.getJSONObject(i).get("type").toString();
                                        String profPic = jsonArray.getJSONObject(i).get("user_pic").toString();
                                        String username = jsonArray.getJSONObject(i).get("user_name").toString();



                                        // Arguments follow the constructor's order, where type
                                        // comes third even though it is read near the end.
                                        posts.add(new WorkoutSession(id, user_id, type, vimeo, youtube, pic, title, subtext, timestamp, link, details, profPic, username));

                                    }

                                    feedAdapter.notifyDataSetChanged();


                                } else {
                                    Toast.makeText(GroupNewsFeed.this, "No Posts. Stay tuned !", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                AppController.getInstance().showMessageDialog("Something went wrong. Please try again later!", GroupNewsFeed.this);
                            }
                        } catch (Exception e) {
                            // A body that isn't JSON, or that lacks status, feed or baseUrl, also
                            // lands here before posts is cleared, so the previous list stays on
                            // screen.
                            AppController.logMessage("e", e.toString());
                            feedAdapter.notifyDataSetChanged();
                            AppController.getInstance().showMessageDialog("Something went wrong, Please try later !", GroupNewsFeed.this);
                        }
                        // Reached after success, an empty feed, status false and the catch alike,
                        // because the catch absorbs every exception.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this once the retry policy gives up, so the dialog closes and the
                // tryAgain view offers a manual reload.
                progressDialog.dismiss();
                tryAgainView.setVisibility(View.VISIBLE);

                AppController.getInstance().showToast("Unable to connect !", GroupNewsFeed.this, Toast.LENGTH_SHORT);
                AppController.logMessage("error", "" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Marks the body as form-encoded, matching the key-value pairs from getParams that
                // Volley encodes into the POST body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // If no token has been saved, an empty value is sent, and the server's reply
                // decides which branch of onResponse runs.
                params.put("token", AppController.getInstance().preferences.getString("token", ""));
                params.put("groupId", groupId);
                AppController.logMessage("params", "" + params.toString());
                return params;
            }
        };
        // Each attempt's timeout is taken from AppController.requestTimeout.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return AppController.getInstance().requestTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                AppController.logMessage("error", error.toString());
                // Rethrowing ends the request at its first failure, so Volley passes the error
                // straight to onErrorResponse with no second attempt.
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                // Reported as zero because retry never allows a second attempt.
                return 0;
            }
        });
        AppController.logMessage("request", "getFeed :sent");
        // The request runs off the main thread, and Volley delivers both listeners back on the
        // main thread, which is why they can touch views.
        AppController.getInstance().requestQueue.add(stringRequest);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_news_feed);
        tryAgainView = (TextView)findViewById(R.id.tryAgain);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The name extra becomes the toolbar title; it is set before setSupportActionBar installs
        // the toolbar.
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        groupId = getIntent().getStringExtra("groupId");
        progressDialog = new AnimatedProgressDialog(GroupNewsFeed.this, R.style.CustomDialogTheme);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the back button can't dismiss it; only the two listeners in loadFeed
        // close it.
        progressDialog.setCancelable(false);
        listView = (ListView)findViewById(R.id.postsListview);
        feedAdapter = new NewsFeedAdapter(GroupNewsFeed.this,posts);
        listView.setAdapter(feedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes posts directly, which holds because the adapter shows this same
                // list in the same order.
                openPost(GroupNewsFeed.this, posts.get(position));
            }
        });

        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.logMessage("getFeed","getFeed");
                loadFeed();
            }
        });
        // The first load starts once the views exist; later loads come only from taps on the
        // tryAgain view.
        loadFeed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns
            // to the activity below this one.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /** Opens a tapped post: a LINK in a custom tab, a VIDEO in the YouTube app or VideoPlayer. */
    public static void openPost(Activity activity, WorkoutSession post) {
        // A post whose type is neither LINK nor VIDEO does nothing when tapped.
        if(post.type.equals(ActivityTypes.LINK)){
            android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
            builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));
            builder.setShowTitle(false);
            android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            // Pins the custom tab to Chrome rather than letting the system choose a
            // browser, unless Chrome is missing.
            customTabsIntent.intent.setPackage("com.android.chrome");
            // The link is parsed exactly as stored, without the baseUrl prefix that pic receives
            // in loadFeed.
            AppController.getInstance().openLink(activity, customTabsIntent, Uri.parse(post.link));

        }else if(post.type.equals(ActivityTypes.VIDEO)){
            // The YouTube id takes precedence over the Vimeo id. When both
            // are empty, nothing opens.
            if(!post.youtubeId.isEmpty() && post.youtubeId!=null){
                AppController.logMessage("youtube",post.youtubeId);
                Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                        activity, "YOUR_YOUTUBE_API_KEY",
                        post.youtubeId, 0, true, false);
                // Started from the caller's activity, so the video screen stacks above it and back
                // returns to it.
                activity.startActivity(intent);
            }else if(!post.vimeoId.isEmpty()&&post.vimeoId!=null){
                Intent intent = new Intent(activity, VideoPlayer.class);
                // The Vimeo id is passed under the extra key url.
                intent.putExtra("url",post.vimeoId);
                activity.startActivity(intent);
            }
        }
    }
}
