package com.valtezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.valtezo.app.adapter.NewsFeedAdapter;
import com.valtezo.app.model.ActivityTypes;
import com.valtezo.app.model.WorkoutSession;

import java.util.ArrayList;

/**
 * Shows the one feed post that Notifications left in AppController.userProfile, as a feed row
 * under its group's name (the "groupName" extra). A tap opens it as the feeds do.
 */
public class SinglePost extends AppCompatActivity {
    ListView listView;
    NewsFeedAdapter feedAdapter;
    ArrayList<WorkoutSession> posts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("groupName"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        posts.add(AppController.getInstance().userProfile);
        listView = (ListView) findViewById(R.id.postsListview);
        feedAdapter = new NewsFeedAdapter(SinglePost.this, posts);
        listView.setAdapter(feedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same taps as in GroupNewsFeed: LINK opens heartRate in a custom tab, VIDEO
                // plays the YouTube id in notes, else the Vimeo id in duration.
                if (posts.get(position).type.equals(ActivityTypes.LINK)) {
                    android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
                    builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(SinglePost.this, R.color.colorPrimary));
                    builder.setShowTitle(false);
                    android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.intent.setPackage("com.android.chrome");
                    customTabsIntent.launchUrl(SinglePost.this, Uri.parse(posts.get(position).heartRate));
                } else if (posts.get(position).type.equals(ActivityTypes.VIDEO)) {
                    if (!posts.get(position).notes.isEmpty()) {
                        Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                                SinglePost.this, "YOUR_YOUTUBE_API_KEY",
                                posts.get(position).notes, 0, true, false);
                        startActivity(intent);
                    } else if (!posts.get(position).duration.isEmpty()) {
                        Intent intent = new Intent(SinglePost.this, VideoPlayer.class);
                        intent.putExtra("url", posts.get(position).duration);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
