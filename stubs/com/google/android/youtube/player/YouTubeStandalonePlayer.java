// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer (a jar not on Maven):
// the intent simply opens the video in the YouTube app (ACTION_VIEW of "vnd.youtube:<id>").
// The API key, start time, autoplay and lightbox arguments are not used by that intent.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
    }
}
