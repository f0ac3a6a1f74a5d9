/*
 * Drives the Training tab from a signed-in session against a backend on port 8766. It covers the
 * status band and its retry after a lost connection, the plans shown when a user with no plan
 * starts a workout, the buy button that completes no payment, coupons, and the question form that
 * leads through crafting to the week screen. The helpers are shared with other tests:
 * answerQuestions fills the form, openWeek starts a program and waits for its week, showPlans
 * starts a workout to come back to the plans, and post calls an endpoint directly.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import cn.ymex.widget.banner.Banner;
import com.valtezo.app.fragment.PersonalTrainingFragment;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Training tab: status, plans and billing, coupon, questions to the week. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrainingTest {
    /**
     * The phone typed at sign-in and the digits the backend keys this user by in its grant calls.
     */
    static final String PHONE = "+91 98765 43210", DIGITS = "919876543210";
    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception { server = backend.BackendServer.start(8766); }

    @After
    public void stopBackend() { server.stop(); }

    /** Answers the fitness questions popup as a person does. */
    static void answerQuestions(AppDriver app) {
        app.tap("questions_female");
        app.type("questions_dob", "15/06/1990");
        app.type("questions_height", "165");
        app.type("questions_weight", "60");
        app.tap("questions_weight_loss");
        app.tap("questions_medium");
        app.tap("questions_submit");
    }

    /** Taps a program card's Start on the Training tab (answering the questions if asked) and waits for its week. */
    static void openWeek(AppDriver app, String start) {
        app.tap(start);
        // Questions only show while a program's answers are due, so they are filled only if the
        // form is present.
        if (app.find("questions_submit") != null) answerQuestions(app);
        assertTrue(app.screen(), app.until(() -> app.top() instanceof WeeklyWorkout));
        // settle lets the week screen finish loading before the caller taps in it.
        app.settle();
    }

    /** A user without a plan starts a workout of the week: back on the Training tab the plans show. */
    static void showPlans(AppDriver app) {
        openWeek(app, "body_weight_start");
        // Starting without a plan returns the user to Navigation, where the plans show.
        app.tap("workout_start");
        assertTrue(app.until(() -> app.top() instanceof Navigation));
    }

    static PersonalTrainingFragment training(AppDriver app) {
        return ((Navigation) app.top()).trainingFragment();
    }

    static String text(AppDriver app, String id) {
        View v = app.find(id);
        // Returns null when the view is absent, so callers can check a band that is not shown.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Posts form fields to a backend endpoint as the app does (for data the app makes elsewhere). */
    static String post(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8766/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        // Sends the form as UTF-8 bytes; closing the stream ends the request body.
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        // The \A delimiter makes next() return the whole response as one token; an empty response
        // would throw NoSuchElementException.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) { return in.useDelimiter("\\A").next(); }
    }

    @Test
    public void statusShowsTheTrialAndTryAgainAfterANetworkError() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        server.grantTrial(DIGITS, 5);
        app.tap("navigation_tab_training");
        assertEquals("Enjoy 5 days of free access", text(app, "space"));

        // Stopping the server turns the next refresh into a connection error toast and a retry
        // button.
        server.stop();
        app.tap("navigation_tab_training");
        assertEquals("Unable to connect !", app.toast());
        assertNotNull(app.find("tryAgain"));

        // The restarted server needs the login and the trial again before tryAgain can show the
        // band.
        server = backend.BackendServer.start(8766);
        post("login", "token=idtoken-" + DIGITS);
        server.grantTrial(DIGITS, 5);
        app.tap("tryAgain");
        assertNull(app.find("tryAgain"));
        assertEquals("Enjoy 5 days of free access", text(app, "space"));

        // Stalling the status request leads to the retry view once the wait runs out.
        server.stall("getSubscriptionStatus");
        app.tap("navigation_tab_training");
        assertTrue(app.until(() -> app.find("tryAgain") != null));
    }

    @Test
    public void buyButtonTellsTheUserItIsUnpaidAndNothingUnlocks() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        showPlans(app);
        // Coming back without a plan shows this toast.
        assertEquals("Choose a plan or apply a coupon to start your workouts", app.toast());

        app.tap("subscribe");
        assertEquals("Your payment was not completed, so no plan was activated.", text(app, "message"));
        app.tap("OK");
        // After the unpaid purchase, none of the three flags is on.
        assertFalse(AppController.getInstance().isSubscribed || AppController.getInstance().isTrialActive || AppController.getInstance().isPremium);

        app.tap("navigation_tab_training");
        showPlans(app);
        // The plan banner is visible while no plan is active.
        assertEquals(View.VISIBLE, training(app).planBanner.getVisibility());

        // With coupon checks stalled, applying a code waits for the timeout text.
        server.stall("checkCoupon");
        ((Banner) app.find("banner")).setCurrentItem(4);
        app.settle();
        app.type("code", "FIT7");
        app.tap("applyCode");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
    }

    @Test
    public void couponPageGivesItsDaysAndRefreshesTheStatus() {
        // The coupon is registered on the backend before sign-in.
        server.addCoupon("FIT7", 7);
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        showPlans(app);
        ((Banner) app.find("banner")).setCurrentItem(4);
        app.settle();
        app.type("code", "FIT7");
        app.tap("applyCode");
        // The refresh's progress dialog came after the message, which still shows.
        Dialog message = null;
        // Keeps the last showing dialog that has a message view.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(android.R.id.message) != null) message = d;
        assertEquals("Congratulations! You have received 7 days of free usuage", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Enjoy 7 days of free access", text(app, "space"));
        // Once the trial is active, the plan banner is gone.
        assertEquals(View.GONE, training(app).planBanner.getVisibility());
    }

    @Test
    public void planCardAsksTheQuestionsThenCraftsAndOpensTheWeek() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("body_weight_start");
        assertEquals("Tell us about yourself", text(app, "questions_title"));
        answerQuestions(app);
        assertEquals("Crafting your personalised workout…", text(app, "crafting_text"));
        assertTrue(app.until(() -> app.top() instanceof WeeklyWorkout));

        Intent week = app.top().getIntent();
        // The week opens at workout 1, week 1, day 1, with start set and 40 remaining.
        assertEquals("1", week.getStringExtra("workout_id"));
        assertEquals(1, week.getIntExtra("week", 0));
        assertEquals(1, week.getIntExtra("day", 0));
        assertTrue(week.getBooleanExtra("start", false));
        assertEquals("40", week.getStringExtra("remaining"));
        // Answering marks the fitness details for update, clears program 1's question key, stores
        // goal 1 and stores an age made only of digits, worked out from the date of birth.
        assertTrue(AppController.getInstance().preferences.getBoolean("updateFitnessDetails", false));
        assertFalse(AppController.getInstance().preferences.getBoolean("1_question", true));
        assertEquals("1", AppController.getInstance().preferences.getString("goal", ""));
        assertTrue(AppController.getInstance().preferences.getString("age", "").matches("\\d+"));

        app.back();
        // With progress stalled, starting the program again waits for the timeout text.
        server.stall("getProgress");
        app.tap("body_weight_start");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
    }
}
