package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The exercise videos, the first five free, with download and local playback.
 */
public class AllExercises extends AppCompatActivity {
    /**
     * Whether every row is unlocked; without it only the first five are.
     */
    public boolean subscribed;
    public int selectedIndex;
    /**
     * The video id of the row being played locally.
     */
    public String videoId;
    /**
     * What the storage permission is requested for; 1 is a download.
     */
    public int requestMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_exercises);
        setTitle(R.string.screen_title_all_exercises);
    }

    public void playLocalVideo() {
    }

    public void openSubscriptionScreen() {
    }

    public void requestStoragePermission(int position) {
    }
}
