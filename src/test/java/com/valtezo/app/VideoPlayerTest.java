/*
 * Tests VideoPlayer, opened from a program's exercise list, and PortraitVideoPlayer, launched
 * directly, against a local backend on port 8766. Assertions read the activities' fields
 * (resolutions, resolutionUrls, videoUrl, player, seekBar, playerView) to check the quality list
 * built from the config, play and pause, seeking, a quality switch, zoom, controls that hide
 * themselves, and a timeout.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoPlayer (config, qualities, controls, zoom) and PortraitVideoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = backend.BackendServer.start(8766);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void videoPlayerPlaysTheConfiguredVideoWithItsControls() {
        AppDriver app = WorkoutsTest.openProgram("body_weight_start");
        app.tap("all_exercises");
        app.tap("play");
        VideoPlayer video = (VideoPlayer) app.top();
        // the config lists 720, 360, 540: sorted, and the 640-wide file plays first
        assertEquals(Arrays.asList("360p", "540p", "720p"), video.resolutions);
        // Index 2 of the sorted labels is 720p, so the URL list is reordered together with them.
        assertEquals("http://localhost:8766/media/401001-720.mp4", video.resolutionUrls.get(2));
        assertEquals("http://localhost:8766/media/401001-360.mp4", video.videoUrl);
        assertTrue(video.player.getPlayWhenReady());

        app.tap("pause");
        assertFalse(video.player.getPlayWhenReady());
        app.tap("play");
        assertTrue(video.player.getPlayWhenReady());
        // the finger holds the thumb at 30 s while the progress ticks come, then lets go
        shadowOf(video.seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(video.seekBar);
        video.seekBar.setProgress(30000);
        app.passTime(1.5);
        shadowOf(video.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(video.seekBar);
        // Using >= allows for playback that goes on past the seek point before the check.
        assertTrue(video.player.getCurrentPosition() >= 30000);
        app.tap("quality");
        app.tap("720p");
        assertEquals("http://localhost:8766/media/401001-720.mp4", video.videoUrl);
        app.tap("plus");
        // One tap on plus raises the zoom from 1.00 by 0.01, shown as "1.01" and applied as the
        // view's scale.
        assertEquals("1.01", WorkoutsTest.text(app, "zoom_value"));
        assertEquals(1.01f, video.playerView.getScaleX(), 1e-4);

        // while it plays the controls hide (2.5 s on the wall clock, checked on the next tick); a tap brings them back
        app.passTime(6);
        assertNull(app.find("back"));
        View section = app.find("video_section");
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap on the video section; the
        // event times start from uptimeMillis.
        section.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        section.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        WorkoutsTest.passTime(1);
        assertNotNull(app.find("back"));
        app.tap("back");
        assertEquals(AllExercises.class, app.top().getClass());

        // With config stalled, opening the player again ends in the timeout dialog.
        server.stall("config");
        app.tap("play");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
    }

    @Test
    public void portraitPlayerPlaysUprightAndReturnsToItsCaller() {
        AppDriver app = new AppDriver().signIn(WorkoutsTest.PHONE, "Asha");
        // as PersonalTrainingFragment starts it for the yoga programme (workout "2")
        app.launch(PortraitVideoPlayer.class, new Intent(app.top(), PortraitVideoPlayer.class).putExtra("url", "313818398"));

        PortraitVideoPlayer video = (PortraitVideoPlayer) app.top();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertEquals("http://localhost:8766/media/313818398-360.mp4", video.videoUrl);
        assertTrue(video.player.getPlayWhenReady());
        app.back();
        // The portrait player finishes on back and returns to the screen that started it.
        assertEquals(Navigation.class, app.top().getClass());
    }
}
