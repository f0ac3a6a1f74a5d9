// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.source.TrackGroupArray: the type
// of an EventListener argument. The player stand-in reports no tracks.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    private TrackGroupArray() {
    }
}
