/*
 * Tests WeeklyWorkout's list for the body_weight_start program against a local backend on port
 * 8766. Progress is seeded with updateProgress, and the server's clock is moved with advanceDays
 * so that each completion falls on its own day. visibility builds a row straight from the adapter
 * to read one child's visibility, so rows off screen can be checked too.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import com.valtezo.app.ExpandableListView.ExpandableList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeeklyWorkout: the week's rows from the backend and a day's exercises. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyWorkoutTest {
    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception { server = backend.BackendServer.start(8766); }

    @After
    public void stopBackend() { server.stop(); }

    /**
     * Marks the given day of week 1 of workout 1 as done on the server's current date.
     */
    static void doneToday(int day) throws Exception {
        PersonalTrainingTest.post("updateProgress", "token=uid-" + PersonalTrainingTest.DIGITS + "&workout_id=1&week=1&day=" + day);
    }

    /**
     * A null convertView makes the adapter build a new row on each call.
     */
    static int visibility(ListView list, int row, int id) {
        return list.getAdapter().getView(row, null, list).findViewById(id).getVisibility();
    }

    @Test
    public void weekShowsDoneAndCurrentRowsAndOpensTheDaysExercises() throws Exception {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        server.grantTrial(PersonalTrainingTest.DIGITS, 30);
        doneToday(1);
        server.advanceDays(1);
        doneToday(2);
        server.advanceDays(1);
        PersonalTrainingTest.openWeek(app, "body_weight_start");

        ListView list = (ListView) app.find("weekly_workout_list");
        assertEquals(5, list.getCount());
        assertEquals(View.VISIBLE, visibility(list, 1, R.id.done));
        assertEquals(View.VISIBLE, visibility(list, 2, R.id.workout_start));
        assertEquals(View.GONE, visibility(list, 2, R.id.done));
        assertEquals(View.GONE, visibility(list, 3, R.id.workout_start));
        assertEquals(View.GONE, visibility(list, 3, R.id.done));
        assertEquals("38 workouts remaining", PersonalTrainingTest.text(app, "weekly_workout_remaining"));

        // The first visible start button belongs to row 2, so the exercises open for day "3" of
        // week "1" with update on.
        app.tap("workout_start");
        assertTrue(app.top() instanceof ExpandableList);
        Intent exercises = app.top().getIntent();
        assertTrue(exercises.getBooleanExtra("update", false));
        assertEquals("1", exercises.getStringExtra("week"));
        assertEquals("3", exercises.getStringExtra("day"));
        assertEquals("1", exercises.getStringExtra("workout_id"));
        assertEquals("http://localhost:8766/", exercises.getStringExtra("baseUrl"));
        assertTrue(app.screen(), app.screen().contains("Jumping Jacks"));
    }

    @Test
    public void afterTodaysWorkoutTheNextRowSaysSeeYouTomorrow() throws Exception {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        server.grantTrial(PersonalTrainingTest.DIGITS, 30);
        doneToday(1);
        PersonalTrainingTest.openWeek(app, "body_weight_start");
        app.tap("workout_start");
        assertEquals("You have completed today's workout, See you tomorrow !", PersonalTrainingTest.text(app, "message"));
        assertTrue(app.top() instanceof WeeklyWorkout);
    }
}
