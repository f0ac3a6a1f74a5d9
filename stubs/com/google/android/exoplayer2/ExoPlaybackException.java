// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.ExoPlaybackException: the type of
// an EventListener argument. The player stand-in reads no media, so it reports no error.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException() {
    }
}
