// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.SimpleExoPlayer: a player that
// decodes nothing. It goes idle -> buffering -> ready on prepare (state changes posted on the
// main looper), plays and pauses, advances its position with elapsed time (SystemClock) while
// playing and ready, seeks (briefly buffering), and ends. Every prepared medium counts as
// DURATION_MS long (the stand-in does not read the media) and as wholly buffered once ready.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {

    /** The length every prepared medium is given: one minute. */
    private static final long DURATION_MS = 60000;
    /** ExoPlayer's C.TIME_UNSET: no duration known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    /** The position at positionTime (SystemClock.elapsedRealtime); it advances from there while playing. */
    private long positionMs, positionTime;

    private final Runnable reportState = new Runnable() {
        @Override
        public void run() {
            for (EventListener listener : listeners)
                listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    };

    private final Runnable becomeReady = new Runnable() {
        @Override
        public void run() {
            setState(STATE_READY);
        }
    };

    private final Runnable reportSeek = new Runnable() {
        @Override
        public void run() {
            for (EventListener listener : listeners)
                listener.onSeekProcessed();
        }
    };

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            positionMs = DURATION_MS;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        handler.removeCallbacksAndMessages(null);
        this.mediaSource = mediaSource;
        if (resetPosition)
            positionMs = 0;
        buffer();
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        hold();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        reportState.run();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        hold();
        this.positionMs = Math.max(0, Math.min(positionMs, DURATION_MS));
        if (playbackState != STATE_IDLE) {
            handler.removeCallbacksAndMessages(null);
            buffer();
            handler.post(reportSeek);
        }
    }

    /** There is one window (index 0), so only the position counts. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        hold();
        playbackState = STATE_IDLE;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return mediaSource == null ? TIME_UNSET : DURATION_MS;
    }

    @Override
    public long getCurrentPosition() {
        if (!advancing())
            return positionMs;
        return Math.min(DURATION_MS, positionMs + SystemClock.elapsedRealtime() - positionTime);
    }

    @Override
    public long getBufferedPosition() {
        return playbackState == STATE_READY || playbackState == STATE_ENDED ? DURATION_MS : getCurrentPosition();
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return mediaSource != null;
    }

    private boolean advancing() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Fixes the position reached so far, before anything that may stop or start its advance. */
    private void hold() {
        positionMs = getCurrentPosition();
        positionTime = SystemClock.elapsedRealtime();
    }

    /** Buffering now, reported on the main looper, then ready. */
    private void buffer() {
        hold();
        playbackState = STATE_BUFFERING;
        handler.post(reportState);
        handler.post(becomeReady);
    }

    private void setState(int state) {
        hold();
        playbackState = state;
        scheduleEnd();
        reportState.run();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (advancing())
            handler.postDelayed(end, DURATION_MS - positionMs);
    }
}
