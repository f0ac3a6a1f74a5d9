/*
 * Checks rules behind the Training tab. The status band's day count and colour must change as days
 * pass on the backend's clock. The application flags must follow from the plans granted, and a
 * rejected coupon must leave the user unsubscribed. The fitness questions are asked until answered
 * and again once their key is set. The crafting dialog shows only the first time each workout is
 * started.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import cn.ymex.widget.banner.Banner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Training tab rests on. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrainingRulesTest {
    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception { server = backend.BackendServer.start(8766); }

    @After
    public void stopBackend() { server.stop(); }

    /**
     * Taps the Training tab again so the status is shown afresh, then compares the band's text and
     * its colour with the colour resource resolved against the top activity.
     */
    static void assertBand(AppDriver app, String text, int colour) {
        app.tap("navigation_tab_training");
        assertEquals(text, PersonalTrainingTest.text(app, "space"));
        assertEquals(ContextCompat.getColor(app.top(), colour), ((ColorDrawable) app.find("space").getBackground()).getColor());
    }

    @Test
    public void trialBandsCountPartDaysAsWholeDays() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        // Grants a 3-day trial to the user's digits.
        server.grantTrial(PersonalTrainingTest.DIGITS, 3);
        assertBand(app, "Enjoy 3 days of free access", R.color.greenA);
        // After 1.5 days, 1.5 days remain and the band says 2, so a part day counts as a whole
        // day.
        server.advanceDays(1.5);
        assertBand(app, "2 more days of free access left", R.color.colorAccent);
        // After 2.5 days, 0.5 days remain and the band says 1 day, in the darker colour.
        server.advanceDays(1);
        assertBand(app, "1 day of free access left", R.color.colorAccentDark);
    }

    @Test
    public void productFlagsFollowThePlansBought() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        AppController c = AppController.getInstance();
        // With no plan all three flags are off, ads are loaded, the program cards show and there
        // is no status band.
        assertFalse(c.isSubscribed || c.isTrialActive || c.isPremium);
        assertTrue(c.adLoaded);
        assertNotNull(app.find("body_weight_start"));
        assertNull(app.find("space"));

        // Two single plans make the user subscribed and premium with no trial flag, and ads stop.
        server.grantPlan(PersonalTrainingTest.DIGITS, "bw");
        server.grantPlan(PersonalTrainingTest.DIGITS, "gym");
        app.tap("navigation_tab_training");
        assertTrue(c.isSubscribed && !c.isTrialActive && c.isPremium);
        assertFalse(c.adLoaded);

        // Adding all_3m sets isTrialActive as well, alongside the other two flags.
        server.grantPlan(PersonalTrainingTest.DIGITS, "all_3m");
        app.tap("navigation_tab_training");
        assertTrue(c.isSubscribed && c.isTrialActive && c.isPremium);
    }

    @Test
    public void invalidCouponShowsTheServersMessage() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        // Once the plans show, the banner is moved to item 4, where the coupon field is typed
        // into.
        PersonalTrainingTest.showPlans(app);
        ((Banner) app.find("banner")).setCurrentItem(4);
        app.settle();
        app.type("code", "NOPE");
        app.tap("applyCode");
        assertEquals("Invalid coupon code", PersonalTrainingTest.text(app, "message"));
        app.tap("OK");
        assertFalse(AppController.getInstance().isSubscribed);
    }

    @Test
    public void questionsAreAskedUntilAnsweredAndAgainAfterAReset() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        app.tap("body_weight_start");
        app.tap("questions_submit");
        assertEquals("Please answer all the questions", app.toast());
        PersonalTrainingTest.answerQuestions(app);
        assertTrue(app.until(() -> app.top() instanceof WeeklyWorkout));
        app.back();

        app.tap("body_weight_start");
        assertTrue(app.top() instanceof WeeklyWorkout);
        app.back();

        // Menu's reset program marks the workout's questions as due again.
        AppController.getInstance().preferencesEditor.putBoolean("1_question", true).commit();
        // With the key set to true, the next Start asks again, and answering sets the key back to
        // false.
        app.tap("body_weight_start");
        assertNotNull(app.find("questions_submit"));
        PersonalTrainingTest.answerQuestions(app);
        assertTrue(app.until(() -> app.top() instanceof WeeklyWorkout));
        assertFalse(AppController.getInstance().preferences.getBoolean("1_question", true));
    }

    @Test
    public void craftingPlaysOncePerWorkout() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        app.tap("body_weight_start");
        PersonalTrainingTest.answerQuestions(app);
        // The crafting dialog shows right after the answers and before the week opens.
        assertTrue(((Navigation) app.top()).craftingDialog.isShowing());
        assertTrue(app.until(() -> app.top() instanceof WeeklyWorkout));
        app.back();

        // A second Start of the same program goes straight to the week, with no questions and no
        // crafting.
        app.tap("body_weight_start");
        assertTrue(app.top() instanceof WeeklyWorkout);
        app.back();

        // A different program crafts again, so the rule holds per workout.
        app.tap("gym_start");
        assertTrue(((Navigation) app.top()).craftingDialog.isShowing());
        assertTrue(app.until(() -> app.top() instanceof WeeklyWorkout));
    }
}
