package com.valtezo.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Plays one video (extra url, a video id) as VideoPlayer does, held upright; back returns to the
 * caller.
 */
public class PortraitVideoPlayer extends VideoPlayer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
