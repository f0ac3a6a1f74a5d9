// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.trackselection.DefaultTrackSelector:
// an argument of ExoPlayerFactory.newSimpleInstance; the player stand-in selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
