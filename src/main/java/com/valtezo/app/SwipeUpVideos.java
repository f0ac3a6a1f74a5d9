package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Plays a workout's exercises (extras exercises, week, workout_id, day, update, baseUrl).
 */
public class SwipeUpVideos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_up_videos);
        setTitle(R.string.screen_title_swipe_up_videos);
    }
}
