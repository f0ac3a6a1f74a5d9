/*
 * Tests the rules beneath the workout screens against a local backend on port 8766: the
 * create-workout checks, lbs sent as kg, one focus kept, exercise groups, and the end of a program
 * day. Requests are captured through a Volley RequestQueue listener and read with form. Group rows
 * are read straight from the ExpandableListAdapter with group and arrow. programDay builds the
 * intent WeeklyWorkout would send, so ExpandableList can be launched directly.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.volley.Request;
import com.valtezo.app.ExpandableListView.ExpandableList;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rules the workout screens rest on: the form's checks, lbs, one focus, the exercise groups, the day's report. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRulesTest {
    backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = backend.BackendServer.start(8766);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String form(Request<?> request, String name) throws Exception {
        // Decodes the first field whose name matches exactly; the "=" in the check keeps "weight"
        // from matching "weight_units". Returns null if the field is absent.
        for (String pair : new String(request.getBody(), "UTF-8").split("&"))
            if (pair.startsWith(name + "=")) return Uri.decode(pair.substring(name.length() + 1));
        return null;
    }

    @Test
    public void createWorkoutChecksItsInputsInOrder() {
        AppDriver app = WorkoutsTest.openProgram("body_weight_start");
        app.tap("create_workout");
        app.tap("createWorkout");
        assertEquals("Select Goal", app.toast());
        app.tap("goal");
        app.tap("Become Fit");
        app.tap("createWorkout");
        assertEquals("Select Intensity", app.toast());
        app.tap("intensity");
        app.tap("Easy");
        app.type("weight_value", "0");
        app.tap("createWorkout");
        assertEquals("Enter Weight", app.toast());
        app.type("weight_value", "70");
        app.tap("createWorkout");
        assertEquals("Select focus", app.toast());
        assertEquals(CreateWorkout.class, app.top().getClass());
    }

    @Test
    public void weightInLbsIsSentInKgAndOnlyTheLastFocusCounts() throws Exception {
        AppDriver app = WorkoutsTest.openProgram("body_weight_start");
        final List<Request<?>> sent = new ArrayList<>();
        // Every finished request is recorded, so the last entry is the one createWorkout sent.
        AppController.getInstance().requestQueue.addRequestFinishedListener(request -> sent.add(request));
        app.tap("create_workout");
        app.tap("weight_units");
        assertEquals("lbs", WorkoutsTest.text(app, "weight_units"));
        app.type("weight_value", "170");
        app.tap("arms");
        app.tap("goal");
        app.tap("Gain Muscle");
        app.tap("intensity");
        app.tap("Hard");
        app.tap("legs");
        app.tap("createWorkout");

        Request<?> request = sent.get(sent.size() - 1);
        assertTrue(request.getUrl().endsWith("/getWorkoutExercises"));
        // 170 lbs × 0.453592 = 77.11064 kg.
        assertEquals(77.11064, Double.parseDouble(form(request, "weight")), 1e-6);
        // arms was tapped before legs, but only legs is sent, as "(3)", and shown as the focus.
        assertEquals("(3)", form(request, "focus"));
        assertEquals("2", form(request, "goal"));
        assertEquals("3", form(request, "intensity"));
        assertEquals("Legs", WorkoutsTest.text(app, "focus"));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void exercisesAreGroupedIntoWarmUpAndWorkout() {
        AppDriver app = WorkoutsTest.openProgram("body_weight_start");
        WorkoutsTest.createWorkout(app, "Lose Weight", "Medium", "legs");

        ExpandableListView list = (ExpandableListView) app.find("listView");
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        // group() joins title, subtext and each child title with " | ".
        assertEquals("Warmup  3 exercises | 2 min 0 sec | 45s Jumping Jacks | 45s High Knees | 30s Arm Circles", group(list, 0));
        assertEquals("Workout  3 exercises  | 19x Squats | 15x Lunges | 13x Push Ups", group(list, 1));

        // the arrow of the tapped group follows it, below an expanded group too
        app.tap("Workout");
        // The first tap collapses the expanded Workout group, so its arrow turns down; tapping
        // again expands it and the arrow turns up.
        assertTrue(app.until(() -> !list.isGroupExpanded(1)));
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_36dp, arrow(app, "Workout"));
        app.tap("Workout");
        assertTrue(list.isGroupExpanded(1));
        assertEquals(R.drawable.ic_keyboard_arrow_up_black_36dp, arrow(app, "Workout"));
    }

    /**
     * Builds new group and child views on each call rather than reading the views on screen.
     */
    static String group(ExpandableListView list, int g) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        View row = a.getGroupView(g, true, null, list);
        StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.textTitle)).getText() + " " + ((TextView) row.findViewById(R.id.textsubtext)).getText());
        for (int c = 0; c < a.getChildrenCount(g); c++)
            s.append(" | ").append(((TextView) a.getChildView(g, c, false, null, list).findViewById(R.id.textTitle)).getText());
        return s.toString();
    }

    static int arrow(AppDriver app, String groupTitle) {
        // Climbs two parents from the title text to the row, then reads the resource id its arrow
        // drawable was created from.
        View row = (View) app.find(groupTitle).getParent().getParent();
        return shadowOf(((ImageView) row.findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId();
    }

    /** A day of the program as WeeklyWorkout hands it to ExpandableList: two exercises, update on. */
    static Intent programDay() throws Exception {
        JSONArray day = new JSONArray();
        for (String[] e : new String[][] {{"Push Ups", "401004", "12"}, {"Squats", "401005", "18"}})
            day.put(new JSONObject().put("name", e[0]).put("video", e[1]).put("thumbnail", "http://localhost:8766/img/x.png")
                    .put("type", "2").put("duration", "0").put("repetitions", e[2]));
        return new Intent(RuntimeEnvironment.getApplication(), ExpandableList.class).putExtra("exercises", day.toString())
                .putExtra("update", true).putExtra("week", "1").putExtra("day", "1").putExtra("workout_id", "1")
                .putExtra("baseUrl", "http://localhost:8766/");
    }

    @Test
    public void theEndOfAProgramDayIsReportedAndTheReminderSet() throws Exception {
        // Finishing both exercises reports the day to the server, which then sets progress to day
        // 2, shows the toast, returns to Navigation and schedules a reminder for
        // MyNotificationPublisher.
        AppDriver app = new AppDriver().signIn(WorkoutsTest.PHONE, "Asha");
        app.launch(ExpandableList.class, programDay());
        app.tap("createWorkout");
        WorkoutsTest.swipeUp(app);
        assertEquals("Squats", WorkoutsTest.text(app, "exercise_name"));
        WorkoutsTest.swipeUp(app);

        assertEquals("Workout complete. See you tomorrow!", app.toast());
        assertEquals(Navigation.class, app.top().getClass());
        JSONObject progress = new JSONObject(new String(WorkoutsTest.http("http://localhost:8766/api/getProgress",
                "token=idtoken-" + WorkoutsTest.DIGITS + "&workout_id=1"), "UTF-8"));
        assertEquals(2, progress.getInt("day"));
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(WorkoutsTest.alarms()).peekNextScheduledAlarm();
        assertNotNull(reminder);
        assertEquals(MyNotificationPublisher.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());

        // the same day again, with a server that never answers: the error is shown and the player stays
        server.stall("updateProgress");
        // getNextScheduledAlarm removes the earlier reminder, so the null check at the end shows
        // that no new one was set.
        shadowOf(WorkoutsTest.alarms()).getNextScheduledAlarm();
        app.launch(ExpandableList.class, programDay());
        app.tap("createWorkout");
        WorkoutsTest.swipeUp(app);
        WorkoutsTest.swipeUp(app);
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
        // When updateProgress stalls, the timeout dialog shows over SwipeUpVideos, which stays on
        // top.
        assertEquals(SwipeUpVideos.class, app.top().getClass());
        assertNull(shadowOf(WorkoutsTest.alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void muteLeavesTheCoachSilentAndTheWarmUpComesFirst() {
        AppDriver app = new AppDriver().signIn(WorkoutsTest.PHONE, "Asha");
        WorkoutsTest.openMenu(app);
        app.tap("language");
        // With Mute chosen, no TextToSpeech instance is created, so the last instance stays null.
        app.tap("Mute");
        app.back();
        app.tap("navigation_tab_workouts");
        app.tap("gym_start");
        WorkoutsTest.createWorkout(app, "Become Fit", "Easy", "arms");
        app.tap("createWorkout");

        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The gym program opens on its warm-up group, starting with Treadmill Walk.
        assertEquals("Warmup", WorkoutsTest.text(app, "exercise_group"));
        assertEquals("Treadmill Walk", WorkoutsTest.text(app, "exercise_name"));
        // autoplay on: the video plays at once
        assertTrue(((SwipeUpVideos) app.top()).player.getPlayWhenReady());
    }
}
