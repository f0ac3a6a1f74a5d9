/*
 * The tests start the backend on port 8766 and reach the exercise list through
 * WorkoutsTest.openProgram, then tap its rows through AppDriver. One test plays, downloads and
 * replays a video from the downloaded file. The other checks which rows a plan unlocks.
 */
package com.valtezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AllExercises: the program's exercise videos, locked rows, play, download and play the downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {
    backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = backend.BackendServer.start(8766);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Row i of the exercise list, bound as the list binds it. */
    static View row(AppDriver app, int i) {
        ListView list = (ListView) app.find("exercises_listView");
        // Passing a null convertView makes the adapter build a new row for any position, even one
        // scrolled off screen.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void exercisesPlayDownloadAndPlayTheDownloadedFile() throws Exception {
        AppDriver app = WorkoutsTest.openProgram("body_weight_start");
        app.tap("all_exercises");
        assertTrue(app.screen(), app.screen().contains("[name] #1 Jumping Jacks"));
        // The whole list counts 10 exercises, not just the rows that fit on the screen.
        assertEquals(10, ((ListView) app.find("exercises_listView")).getAdapter().getCount());

        app.tap("play");
        assertEquals(VideoPlayer.class, app.top().getClass());
        assertEquals("401001", app.top().getIntent().getStringExtra("url"));
        app.back();

        // the user allows storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is granted just above, so the download starts without a
        // permission prompt that answerPermissions would have to answer.
        app.tap("download");
        assertTrue(app.until(() -> "Video downloaded".equals(app.toast()) && app.top() instanceof AllExercises));
        File saved = ((AllExercises) app.top()).videoFile("401001");
        byte[] video = WorkoutsTest.http("http://localhost:8766/media/401001-360.mp4", null);
        assertEquals(video.length, saved.length());
        // The saved file has the same length as the served video but different bytes, so the app
        // does not store the download as is.
        assertFalse(Arrays.equals(video, Files.readAllBytes(saved.toPath())));

        app.tap("playLocal");
        assertEquals(VideoPlayerActivity.class, app.top().getClass());
        String url = shadowOf((VideoView) app.find("videoView1")).getVideoPath();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertArrayEquals(video, WorkoutsTest.http(url, null));
    }

    @Test
    public void rowsFromTheSixthNeedThePlanOfTheProgram() {
        // The gym plan does not unlock body_weight_start, so rows of that program from the sixth
        // stay locked.
        server.grantPlan(WorkoutsTest.DIGITS, "gym");
        AppDriver app = WorkoutsTest.openProgram("body_weight_start");
        app.tap("all_exercises");
        assertEquals(1f, row(app, 4).findViewById(R.id.thumbnail).getAlpha(), 0);
        View sixth = row(app, 5);
        // Locked rows show a half-transparent thumbnail, and tapping download on one shows the
        // subscribe toast and leaves for Navigation.
        assertEquals(0.5f, sixth.findViewById(R.id.thumbnail).getAlpha(), 0);
        sixth.findViewById(R.id.download).performClick();
        app.settle();
        assertEquals("Subscribe to unlock all the exercises", app.toast());
        assertEquals(Navigation.class, app.top().getClass());

        // the gym plan opens every gym row
        app.tap("navigation_tab_workouts");
        app.tap("gym_start");
        app.tap("all_exercises");
        sixth = row(app, 5);
        // In the gym program the same sixth row is fully opaque and plays its video.
        assertEquals(1f, sixth.findViewById(R.id.thumbnail).getAlpha(), 0);
        sixth.findViewById(R.id.play).performClick();
        app.settle();
        assertEquals(VideoPlayer.class, app.top().getClass());
        assertEquals("403006", app.top().getIntent().getStringExtra("url"));
    }
}
