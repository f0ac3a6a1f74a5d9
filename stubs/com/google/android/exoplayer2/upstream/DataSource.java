// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.upstream.DataSource: where media
// data would be read from. The player stand-in reads none, so it has no members here.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
