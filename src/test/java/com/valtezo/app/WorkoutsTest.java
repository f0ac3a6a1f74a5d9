/*
 * Robolectric tests for the Workouts tab that drive the app through AppDriver against a local
 * BackendServer, which is started on port 8766 before each test and stopped after it. Each test
 * signs in with the same phone, opens a program tile and checks what the screens show. The static
 * helpers fill the create-workout form, swipe the player, step the main looper in small slices and
 * make raw HTTP calls. Stalled endpoints and a stopped server drive the timeout and network-error
 * paths. One test restarts the server on a filtered copy of its data file through the backend.data
 * system property, and tearDown clears that property again.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.valtezo.app.ExpandableListView.ExpandableList;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The Workouts tab: the program screens, create workout, the workout player and the diet charts. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsTest {
    /**
     * DIGITS is PHONE with every non-digit removed; the backend's login token is "idtoken-"
     * followed by these digits, as the diet-charts test sends it by hand.
     */
    static final String PHONE = "+91 98765 43210", DIGITS = "919876543210";
    /**
     * Replaced by a fresh server in the diet-charts test, so tearDown stops whichever instance is
     * current.
     */
    backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the app's requests and the link asserted in the diet-charts
        // test both go to localhost:8766.
        server = backend.BackendServer.start(8766);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property after stop lets the next test's server read the default data file
        // again, even after the diet-charts test pointed it at a temporary copy.
        System.clearProperty("backend.data");
    }

    /** Signs in and opens the program of a Workouts tab tile (AllWorkouts). */
    static AppDriver openProgram(String tile) {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_workouts");
        app.tap(tile);
        return app;
    }

    /** From AllWorkouts: fills the create-workout form and sends it. */
    static void createWorkout(AppDriver app, String goal, String intensity, String focus) {
        app.tap("create_workout");
        app.tap("goal");
        app.tap(goal);
        app.tap("intensity");
        app.tap(intensity);
        app.tap(focus);
        app.tap("createWorkout");
    }

    /** A finger moved straight up over the workout player. */
    static void swipeUp(AppDriver app) {
        app.swipe("up", "swipe_layout");
    }

    /** Lets the seconds pass, in steps short enough for every tick and frame to run in turn. */
    static void passTime(int seconds) {
        // Ten idles of 100 ms per second, so 45 seconds is 450 steps; each tick a step runs can
        // post its next one before the clock moves past it.
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(AppDriver app, String id) {
        View v = app.find(id);
        // Gives null when no view has that id, so a missing label fails the assertEquals instead
        // of throwing; a view that is found must be a TextView.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** More tab, its fifth tile: Menu. */
    static void openMenu(AppDriver app) {
        app.tap("navigation_tab_more");
        app.tap("category_img", 5);
        // Checks that the tap really reached Menu, so the switch taps that follow act on its
        // settings.
        assertEquals(Menu.class, app.top().getClass());
    }

    static AlarmManager alarms() {
        // The test reads this through its Robolectric shadow to see whether any reminder alarm was
        // scheduled.
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sends the form as a POST body when one is given, otherwise a plain GET, and returns the
     * whole reply body.
     */
    static byte[] http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            // setDoOutput must come before getOutputStream, and writing a body turns the request
            // into a POST.
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads until read returns -1 at the end of the stream; a full 8192-byte buffer never
        // yields 0.
        try (InputStream in = c.getInputStream()) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0; ) bytes.write(b, 0, n); }
        return bytes.toByteArray();
    }

    @Test
    public void workoutsTileOpensTheScreensOfItsProgram() {
        AppDriver app = openProgram("yoga_start");
        assertEquals(AllWorkouts.class, app.top().getClass());
        // The screen dump is passed as the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(app.screen(), app.screen().contains("[] Yoga\n"));

        app.tap("create_workout");
        assertTrue(app.screen(), app.screen().contains("Create Yoga Workout"));
        app.back();
        app.tap("diet_charts");
        assertTrue(app.screen(), app.screen().contains("[chartName] Sattvic Balance"));
        app.back();
        app.tap("all_exercises");
        assertTrue(app.screen(), app.screen().contains("[name] #1 Neck Rolls"));
    }

    @Test
    public void screensOfAProgramEndTheirRequestsWhenTheServerDoesNotAnswer() {
        AppDriver app = openProgram("yoga_start");
        // The stalls are set after openProgram, so opening the program is answered normally and
        // only the three screen requests hang until the app's timeout.
        server.stall("getDietCharts");
        server.stall("getExercises");
        server.stall("getWorkoutExercises");

        app.tap("diet_charts");
        assertTrue(app.until(() -> app.find("tryAgain") != null));
        app.back();
        app.tap("all_exercises");
        assertTrue(app.until(() -> app.find("tryAgain") != null));
        app.back();
        createWorkout(app, "Lose Weight", "Medium", "legs");
        // Creating a workout calls getWorkoutExercises, which is stalled here, so the app's
        // timeout message is expected instead of a list.
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
    }

    @Test
    public void tilesOpenNothingWithoutTheirWorkoutsAndTheTabEndsWithoutAnAnswer() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        // a token the server does not know: it answers with a false status and no workouts
        AppController.getInstance().preferences.edit().putString("token", "uid-0").commit();
        app.tap("navigation_tab_workouts");
        app.tap("OK");
        app.tap("body_weight_start");
        // Without a workout list the tile opens nothing, and Navigation stays on top.
        assertEquals(Navigation.class, app.top().getClass());

        // The stall is set only now, so the status call made when the tab was opened earlier in
        // this test was answered.
        server.stall("getSubscriptionStatus");
        app.tap("navigation_tab_more");
        app.tap("navigation_tab_workouts");
        assertTrue(app.until(() -> app.find("tryAgain") != null));
    }

    @Test
    public void createWorkoutListsTheExercisesAndStartsThem() {
        AppDriver app = openProgram("body_weight_start");
        createWorkout(app, "Lose Weight", "Medium", "legs");

        assertEquals(ExpandableList.class, app.top().getClass());
        String list = app.screen();
        assertTrue(list, list.contains("[focus] Legs"));
        // The player later counts six items, but only three in the settings test where the warm-up
        // is off, so this count of three leaves the warm-up out.
        assertTrue(list, list.contains("[textsubtext] 3 exercises | 2 min 0 sec"));
        assertTrue(list, list.contains("[textTitle] 45s Jumping Jacks"));
        ExpandableListView groups = (ExpandableListView) app.find("listView");
        app.tap("Warmup");
        // Group 0 starts expanded, so the first tap collapses it and the second opens it again.
        assertTrue(app.until(() -> !groups.isGroupExpanded(0)));
        app.tap("Warmup");
        assertTrue(groups.isGroupExpanded(0));

        app.tap("createWorkout");
        assertEquals(SwipeUpVideos.class, app.top().getClass());
        assertEquals("Jumping Jacks", text(app, "exercise_name"));
        assertEquals("1 / 6", text(app, "exercise_count"));
        assertTrue(text(app, "exercise_value").endsWith(" sec"));
        // the timed warm-up counts down and moves on by itself
        passTime(45);
        // 45 seconds is the length listed for "45s Jumping Jacks", so the countdown has just run
        // out and the player has moved on.
        assertEquals("High Knees", text(app, "exercise_name"));
    }

    @Test
    public void workoutPlayerFollowsTheMenuSettings() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        openMenu(app);
        // The later checks expect the warm-up off and autoplay off after one tap each, so both
        // switches start on.
        app.tap("warmupSwitch");
        app.tap("videoSwitch");
        app.tap("language");
        app.tap("French");
        app.tap("gender");
        app.tap("Female");
        app.back();
        // the voices the device's speech engine offers
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd#male_1-local", Locale.FRANCE, 400, 200, false, Collections.<String>emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-fra#female_1-local", Locale.FRANCE, 400, 200, false, Collections.<String>emptySet()));
        app.tap("navigation_tab_workouts");
        app.tap("body_weight_start");
        createWorkout(app, "Lose Weight", "Medium", "legs");
        app.tap("createWorkout");

        SwipeUpVideos player = (SwipeUpVideos) app.top();
        TextToSpeech coach = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test delivers the engine's successful init itself; language, voice and the first
        // spoken line are checked only after it.
        shadowOf(coach).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // warm-up off: the workout starts at its first exercise
        assertEquals("Squats", text(app, "exercise_name"));
        assertEquals("19 times", text(app, "exercise_value"));
        assertEquals("1 / 3", text(app, "exercise_count"));
        assertEquals(Locale.FRENCH, shadowOf(coach).getCurrentLanguage());
        assertEquals("fr-fr-x-fra#female_1-local", shadowOf(coach).getCurrentVoice().getName());
        // The spoken line is the exercise name, a comma, then the value shown on screen.
        assertEquals("Squats, 19 times", shadowOf(coach).getLastSpokenText());
        // autoplay off: the video waits for play
        assertFalse(player.player.getPlayWhenReady());
        app.tap("play");
        assertTrue(player.player.getPlayWhenReady());

        swipeUp(app);
        assertEquals("Lunges", text(app, "exercise_name"));
        assertEquals("Lunges, 15 times", shadowOf(coach).getLastSpokenText());
        // With autoplay off, the play control comes back for each new exercise.
        assertNotNull(app.find("play"));
        swipeUp(app);
        swipeUp(app);
        // Three exercises without the warm-up, so the swipe after the third ends the workout and
        // returns to the program screen.
        assertEquals("Workout complete", app.toast());
        assertEquals(AllWorkouts.class, app.top().getClass());
        // a created workout is no day of the program: nothing is reported, no reminder is set
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void dietChartsOpenTheChartAndRecoverFromANetworkError() throws Exception {
        AppDriver app = openProgram("yoga_start");
        // Stopping the server makes the chart request fail to connect at all, instead of timing
        // out as in the stall test.
        server.stop();
        app.tap("diet_charts");
        assertEquals("Unable to connect !", app.toast());
        assertNotNull(app.find("tryAgain"));

        // the server comes back with no yoga charts
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), "UTF-8"));
        JSONArray diets = new JSONArray();
        for (int i = 0; i < data.getJSONArray("diets").length(); i++)
            if (!data.getJSONArray("diets").getJSONObject(i).getString("tag").equals("yoga")) diets.put(data.getJSONArray("diets").get(i));
        File file = File.createTempFile("data", ".json");
        // The copy is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.put("diets", diets).toString().getBytes("UTF-8"));
        // The constructor of the next server reads this property; tearDown clears it.
        System.setProperty("backend.data", file.getPath());
        // The new server keeps no users from the old one, so the phone must sign in again before
        // the app's token is accepted.
        server = backend.BackendServer.start(8766);
        // Logging in with "idtoken-" plus DIGITS creates the user again, and the backend accepts
        // either token form for a phone it knows.
        http("http://localhost:8766/api/login", "token=idtoken-" + DIGITS);
        app.tap("tryAgain");
        // An empty chart list ends in a toast, and the retry button goes away because the request
        // succeeded.
        assertEquals("No Diet Charts", app.toast());
        assertNull(app.find("tryAgain"));

        app.back();
        // Two backs return from the charts screen and the yoga program to the tiles.
        app.back();
        app.tap("body_weight_start");
        app.tap("diet_charts");
        assertTrue(app.screen(), app.screen().contains("[chartName] Lean Start (Non-Veg)"));
        app.tap("Lean Start (Veg)");
        Intent link = app.outside.get(app.outside.size() - 1);
        // The link is the server base plus "page/" plus the chart's id, the form the backend
        // builds for every chart.
        assertEquals("http://localhost:8766/page/diet-1", link.getDataString());
        // With Chrome present the page opens in Chrome; withoutChrome() below leaves the intent
        // without a package.
        assertEquals("com.android.chrome", link.getPackage());
        app.withoutChrome().tap("Lean Start (Veg)");
        assertNull(app.outside.get(app.outside.size() - 1).getPackage());
    }
}
