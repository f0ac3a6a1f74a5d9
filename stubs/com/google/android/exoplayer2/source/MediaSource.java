// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.source.MediaSource: the medium a
// player is prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
