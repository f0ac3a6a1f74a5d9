/*
 * Reuses the feed's list machinery to show one post. The shared selectedPost is wrapped in a
 * one-item list for NewsFeedAdapter, and a row tap passes that same object to
 * GroupNewsFeed.openPost. The toolbar's up arrow finishes the activity.
 */
package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valtezo.app.adapter.NewsFeedAdapter;
import com.valtezo.app.model.WorkoutSession;

import java.util.ArrayList;

/**
 * Shows the one feed post that Notifications left in AppController.selectedPost, as a feed row
 * under its group's name (the "groupName" extra). A tap opens it as the feeds do.
 */
public class SinglePost extends AppCompatActivity {
    ListView listView;
    NewsFeedAdapter feedAdapter;
    /**
     * The backing list for the adapter. It holds only the post added in onCreate.
     */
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

        // selectedPost is read once here, so changing it later does not change this screen.
        posts.add(AppController.getInstance().selectedPost);
        listView = (ListView) findViewById(R.id.postsListview);
        feedAdapter = new NewsFeedAdapter(SinglePost.this, posts);
        listView.setAdapter(feedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes posts, the same list the adapter was built from.
                GroupNewsFeed.openPost(SinglePost.this, posts.get(position));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This is the up arrow enabled above. finish() returns to the calling screen and does
            // not build a parent stack.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
