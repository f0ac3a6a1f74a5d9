// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.DefaultLoadControl: an argument
// of ExoPlayerFactory.newSimpleInstance; the player stand-in loads nothing.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
