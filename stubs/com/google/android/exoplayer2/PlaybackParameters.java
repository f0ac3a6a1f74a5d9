// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.PlaybackParameters: the type of
// an EventListener argument. The player stand-in always plays at normal speed and reports none.
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
