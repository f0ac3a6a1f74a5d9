// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.trackselection.TrackSelectionArray:
// the type of an EventListener argument. The player stand-in reports no track selections.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    private TrackSelectionArray() {
    }
}
