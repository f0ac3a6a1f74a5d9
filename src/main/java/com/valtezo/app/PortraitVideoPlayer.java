package com.valtezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Plays one video upright (extra url, a video id).
 */
public class PortraitVideoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portrait_video_player);
        setTitle(R.string.screen_title_portrait_video_player);
    }
}
