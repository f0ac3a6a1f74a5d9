// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.DefaultRenderersFactory: an
// argument of ExoPlayerFactory.newSimpleInstance; the player stand-in renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
