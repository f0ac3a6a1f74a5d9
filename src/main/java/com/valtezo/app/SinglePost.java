package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the feed post in AppController.userProfile (extras groupName, groupId).
 */
public class SinglePost extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_post);
        setTitle(R.string.screen_title_single_post);
    }
}
