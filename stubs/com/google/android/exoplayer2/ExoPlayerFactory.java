// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.ExoPlayerFactory: makes the
// SimpleExoPlayer stand-in. Renderers, track selector and load control play no part in it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
