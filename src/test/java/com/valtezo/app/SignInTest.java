/*
 * Tests sign-in from the Navigation launcher through Login and the phone sign-in screen against a
 * local backend on port 8766, checking what ends up in SharedPreferences. Server state is seeded
 * with post from BackendRulesTest. reinstall clears the device's preferences while the server
 * keeps the account, so a second sign-in shows what a returning user gets. The tests cover the
 * first-time name prompt, a returning user, timeouts, opening terms without Chrome, the device
 * limit, which profile fields get stored, and a refused sign-in.
 */
package com.valtezo.app;

import static com.valtezo.app.BackendRulesTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import com.firebase.ui.auth.PhoneSignInActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    backend.BackendServer server;
    /**
     * The same SharedPreferences object the app writes to, so assertions see its commits directly.
     */
    SharedPreferences prefs;

    @Before
    public void startBackend() throws Exception {
        server = backend.BackendServer.start(8766);
        prefs = AppController.getInstance().preferences;
    }

    @After
    public void stopBackend() { server.stop(); }

    /** From the launcher through Login and the phone sign-in screen, until Login has moved on or shows a message. */
    AppDriver signInAs(String phone) {
        AppDriver app = new AppDriver().launch(Navigation.class, null);
        app.tap("login").type("Phone number", phone).tap("OK");
        // Stops waiting once the top screen is neither Login nor the phone sign-in activity, or
        // once an AlertDialog shows; callers then check where the app ended up.
        app.until(() -> !(app.top() instanceof Login || app.top() instanceof PhoneSignInActivity) || app.dialog() instanceof AlertDialog);
        app.settle();
        return app;
    }

    /** A fresh install: nothing stored on the device. */
    void reinstall() {
        // commit() writes synchronously, so the cleared state holds before the next sign-in
        // starts.
        AppController.getInstance().preferencesEditor.clear().commit();
    }

    @Test
    public void signInWithPhoneNumberAskNameThenSameNumberFindsProfile() {
        AppDriver app = new AppDriver().launch(Navigation.class, null);
        app.tap("terms");
        // app.outside collects intents that leave the app; the newest one is the terms link.
        Intent terms = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.healthtracker.example/terms.html", terms.getDataString());

        app.tap("login").type("Phone number", "+91 98765 43210").tap("OK");
        assertTrue(app.until(() -> app.top() instanceof UserName));
        app.tap("user_name_button");
        assertEquals("Please enter your name", app.toast());
        assertTrue(app.top() instanceof UserName);
        app.type("user_name_field", "Asha").tap("user_name_button");
        assertTrue(app.until(() -> app.top() instanceof Navigation));
        // A first sign-in sets the login and user_name flags, stores a "uid-" token and marks the
        // user as new.
        assertTrue(prefs.getBoolean("login", false));
        assertTrue(prefs.getBoolean("user_name", false));
        assertEquals("uid-919876543210", prefs.getString("token", ""));
        assertTrue(prefs.getBoolean("new", false));

        reinstall();
        // After reinstall, the same number skips the name screen and restores name, phone digits
        // and id from the server, with new now false.
        assertTrue(signInAs("+91 98765 43210").top() instanceof Navigation);
        assertEquals("Asha", prefs.getString("name", ""));
        assertEquals("919876543210", prefs.getString("ph", ""));
        assertEquals("1", prefs.getString("id", ""));
        assertFalse(prefs.getBoolean("new", true));
        assertTrue(prefs.getBoolean("user_name", false));
    }

    @Test
    public void loginScreenCopesWithoutAnAnswerAndWithoutChrome() {
        server.stall("login");
        AppDriver app = new AppDriver().launch(Navigation.class, null);
        app.tap("login").type("Phone number", "+91 98765 43210").tap("OK");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
        app.tap("OK");

        app.withoutChrome().tap("terms");
        // Without Chrome, the terms intent has no package set, so it is not bound to one browser,
        // and Login stays on top.
        assertNull(app.outside.get(app.outside.size() - 1).getPackage());
        assertTrue(app.top() instanceof Login);
    }

    @Test
    public void deviceLimitExceededLeadsBackToLogin() throws Exception {
        // Registers two devices for this account before the app signs in from a third, so the
        // server answers with the device-limit message.
        post("login", "token", "idtoken-5550001");
        post("updateDeviceId", "token", "uid-5550001", "did", "phone-a", "platform", "A");
        post("updateDeviceId", "token", "uid-5550001", "did", "phone-b", "platform", "A");

        AppDriver app = new AppDriver().signIn("555 0001", "Ravi");
        assertTrue(app.until(() -> app.find("Max device limit exceeded !") != null));
        assertFalse(prefs.getBoolean("login", true));
        // On that refusal neither the login flag nor the name is kept.
        assertFalse(prefs.contains("name"));
        app.tap("OK");
        assertTrue(app.until(() -> app.top() instanceof Login));
    }

    @Test
    public void loginStoresProfileByItsRules() throws Exception {
        // Alternating field names and values; the last two entries are intensity and its value.
        String[] all = {"name", "Ravi", "gender", "M", "weight", "70", "weight_units", "kg", "height", "175",
                "dob", "946684800", "goal", "1", "intensity", "2"};
        post("login", "token", "idtoken-111");
        post("updateProfile", withToken("uid-111", all));
        assertTrue(signInAs("111").top() instanceof Navigation);
        // With every field present the app sets updateFitnessDetails and fills height_unit with
        // "cm" even though none was sent.
        assertTrue(prefs.getBoolean("updateFitnessDetails", false));
        assertEquals("70", prefs.getString("weight", ""));
        assertEquals("cm", prefs.getString("height_unit", ""));

        // weight "0" is skipped: seven fields
        reinstall();
        post("login", "token", "idtoken-222");
        post("updateProfile", withToken("uid-222", all));
        // Overwrites only the weight; "0" counts as missing, so weight is not stored and the flag
        // stays unset.
        post("updateProfile", "token", "uid-222", "weight", "0");
        assertTrue(signInAs("222").top() instanceof Navigation);
        assertFalse(prefs.contains("weight"));
        assertFalse(prefs.contains("updateFitnessDetails"));
        assertEquals("M", prefs.getString("gender", ""));

        // no intensity on the server ("null") is skipped: seven fields
        reinstall();
        post("login", "token", "idtoken-333");
        // copyOf drops the last two entries, the intensity key and its value.
        post("updateProfile", withToken("uid-333", java.util.Arrays.copyOf(all, all.length - 2)));
        assertTrue(signInAs("333").top() instanceof Navigation);
        assertFalse(prefs.contains("intensity"));
        assertFalse(prefs.contains("updateFitnessDetails"));

        // status false: a message, still on Login, nobody signed in
        reinstall();
        // Makes the server answer this number's login with status false.
        server.refuseSignIn("444");
        AppDriver app = signInAs("444");
        assertTrue(app.top() instanceof Login);
        assertNotNull(app.find("Something went wrong. Please try again later!"));
        assertFalse(prefs.getBoolean("login", false));
    }

    /**
     * Prepends the token pair so post receives one flat key/value list: withToken("t", {"a", "b"})
     * gives {"token", "t", "a", "b"}.
     */
    static String[] withToken(String token, String[] fields) {
        String[] out = new String[fields.length + 2];
        out[0] = "token";
        out[1] = token;
        System.arraycopy(fields, 0, out, 2, fields.length);
        return out;
    }
}
