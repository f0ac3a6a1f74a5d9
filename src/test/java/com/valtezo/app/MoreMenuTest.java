/*
 * Drives the More tab and the Menu screen it opens through AppDriver, against a backend restarted
 * on port 8766 for each test. It checks the outside intents each tap sends, the preference keys
 * the Menu writes and the screens its rows open. The helpers share one path: openMenu signs in,
 * switches to the More tab and taps tile 4, so every Menu test starts signed in on the Menu.
 * Outside intents are always read from the end of app.outside, so each check sees only the latest
 * launch.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import com.valtezo.app.gfit.GoogleFit;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More tab (banners, tiles) and the Menu it opens (voice coach, switches, reset, links, logout, rows, Google Fit). */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    /**
     * The phone typed at sign-in, used both by openMenu and by the direct sign-in in the first
     * test.
     */
    static final String PHONE = "+91 98765 43210";

    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = backend.BackendServer.start(8766);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Returns the preferences held by the application singleton, the store the Menu's choices and
     * switches are read from below.
     */
    static SharedPreferences preferences() {
        return AppController.getInstance().preferences;
    }

    /**
     * Returns the last intent sent outside the app; if nothing was sent yet the index is -1 and
     * the get throws.
     */
    static Intent lastOutside(AppDriver app) {
        return app.outside.get(app.outside.size() - 1);
    }

    /** Scrolls the More tab's grid to a tile and taps it. */
    static void tapTile(AppDriver app, int position) {
        RecyclerView grid = (RecyclerView) app.find("recyclerView");
        // Scrolling first lets the grid bind the tile's holder; for a position never laid out,
        // findViewHolderForAdapterPosition can return null and the click would throw.
        grid.scrollToPosition(position);
        app.settle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Settles again so the opened screen or outside intent is recorded before the caller
        // asserts.
        app.settle();
    }

    /** Signs in and opens the Menu from the More tab's last fixed tile. */
    static AppDriver openMenu() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_more");
        // Tile 4 is the fixed tile that opens the Menu, as the first test also checks.
        tapTile(app, 4);
        assertEquals(Menu.class, app.top().getClass());
        return app;
    }

    @Test
    public void moreTabOpensBannerLinksAndFixedTiles() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_more");

        // The banner tap shows a wait toast first, then sends its page link outside.
        app.tap("more_slider_image");
        assertEquals("Please Wait !", app.toast());
        assertEquals("http://localhost:8766/page/diet-1", lastOutside(app).getDataString());

        tapTile(app, 0);
        Intent invite = lastOutside(app);
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so the text is read from that
        // inner intent; only its ending with the referral code is checked.
        String text = ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("My referral code: VZ13210"));

        tapTile(app, 1);
        assertEquals("http://instagram.com/_u/exampleapp", lastOutside(app).getDataString());
        // This link goes out with an explicit package, so only that app is asked to open it.
        assertEquals("com.instagram.android", lastOutside(app).getPackage());
        tapTile(app, 2);
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", lastOutside(app).getDataString());
        tapTile(app, 3);
        assertEquals("fb://page/000000000000000", lastOutside(app).getDataString());
        tapTile(app, 4);
        assertEquals(Menu.class, app.top().getClass());

        app.back();
        // After withoutChrome(), the same banner tap sends its intent with no package set, so the
        // system picks the handler.
        app.withoutChrome().tap("more_slider_image");
        assertNull(lastOutside(app).getPackage());
        // With the More-home request stalled, leaving the tab and coming back makes it load again,
        // and until polls because the retry view only appears once the wait runs out.
        server.stall("getMoreHome");
        app.tap("navigation_tab_feed");
        app.tap("navigation_tab_more");
        assertTrue(app.until(() -> app.find("tryAgain") != null));
    }

    @Test
    public void voiceCoachChoicesAndSwitchesAreStoredAsTheMenuReadsThem() {
        AppDriver app = openMenu();
        // Each check matches an id in brackets followed by that view's text.
        String screen = app.screen();
        assertTrue(screen, screen.contains("[language] Voice Coach : English"));
        assertTrue(screen, screen.contains("[gender] Voice Gender : Male"));

        app.tap("voiceCoach");
        app.tap("French");
        app.tap("voiceCoachGender");
        app.tap("Female");
        app.tap("warmupSwitch");
        app.tap("videoSwitch");

        // French is stored as language 2 and Female as gender 1, and both switches go false when
        // tapped from on; each default is the opposite of the expected value, so a missing key
        // fails the check.
        assertEquals(2, preferences().getInt("language", 1));
        assertEquals(1, preferences().getInt("voice_coach_gender", 0));
        assertFalse(preferences().getBoolean("warmup", true));
        assertFalse(preferences().getBoolean("autoplay", true));

        // Leaving and reopening the Menu shows that labels and switches are read back from
        // preferences.
        app.back();
        tapTile(app, 4);
        screen = app.screen();
        assertTrue(screen, screen.contains("[language] Voice Coach : French"));
        assertTrue(screen, screen.contains("[gender] Voice Gender : Female"));
        assertFalse(((Switch) app.find("warmupSwitch")).isChecked());
        assertFalse(((Switch) app.find("videoSwitch")).isChecked());

        app.tap("voiceCoach");
        app.tap("Mute");
        // Mute stores -1 as the language, outside the positive numbers the named languages use
        // here.
        assertEquals(-1, preferences().getInt("language", 1));
        assertTrue(app.screen().contains("[language] Voice Coach : Mute"));
    }

    @Test
    public void resetProgramAsksThenSetsTheProgramsFlags() {
        AppDriver app = openMenu();
        // Presets program 2's key as set and its questions as answered, so the reset's effect on
        // both keys can be seen.
        preferences().edit().putBoolean("2", true).putBoolean("2_question", false).commit();

        app.tap("reset");
        assertTrue(app.screen().contains("Select a Program to Reset"));
        app.tap("Yoga Workout");
        assertTrue(app.screen().contains("Are you sure you want to reset Yoga Workout ?"));
        // Answering NO leaves the program's key untouched.
        app.tap("NO");
        assertTrue(preferences().getBoolean("2", false));

        app.tap("reset");
        app.tap("Yoga Workout");
        app.tap("YES");

        assertTrue(app.screen(), app.screen().contains("Your Yoga Workout has been successfully reset !"));
        // YES clears the program's key and marks its questions as due again.
        assertFalse(preferences().getBoolean("2", true));
        assertTrue(preferences().getBoolean("2_question", false));
    }

    @Test
    public void linksAndSupportMailOpenOutsideTheApp() {
        AppDriver app = openMenu();

        app.tap("terms");
        assertEquals("https://www.fitapp.example/terms.html", lastOutside(app).getDataString());
        // When the browser package is present, links are sent to it explicitly.
        assertEquals("com.android.chrome", lastOutside(app).getPackage());
        app.tap("privacy");
        assertEquals("https://www.fitapp.example/privacy.html", lastOutside(app).getDataString());
        app.tap("faq");
        assertEquals("https://www.fitapp.example/faq.html", lastOutside(app).getDataString());
        app.tap("disclaimer");
        assertEquals("https://www.fitapp.example/disclaimer.html", lastOutside(app).getDataString());
        app.tap("like");
        assertEquals("fb://page/YOUR_FACEBOOK_PAGE_ID", lastOutside(app).getDataString());
        app.tap("follow");
        assertEquals("com.instagram.android", lastOutside(app).getPackage());
        app.tap("subscribe");
        assertEquals("https://www.youtube.com/channel/YOUR_YOUTUBE_CHANNEL_ID", lastOutside(app).getDataString());

        app.tap("support");
        Intent mail = lastOutside(app);
        assertEquals("mailto:care@fitapp.example", mail.getDataString());
        // The body ends with the signed-in name and the ph preference, which is read back so that
        // the check follows whatever form sign-in stored.
        assertEquals("Hi\n\nType your query here\n\nThanks\nAsha\n" + preferences().getString("ph", ""),
                mail.getStringExtra(Intent.EXTRA_TEXT));

        app.withoutChrome().tap("terms");
        assertEquals("https://www.fitapp.example/terms.html", lastOutside(app).getDataString());
        // Without the browser package the same link still goes out, with no package set.
        assertNull(lastOutside(app).getPackage());
    }

    @Test
    public void logoutKeepsOnlyTheDeviceIdAndOpensLogin() {
        AppDriver app = openMenu();
        // A device id is stored first, so logout's rule of keeping only that key has something to
        // keep.
        preferences().edit().putString("did", "fcm-device-1").commit();
        assertTrue(preferences().getBoolean("login", false));

        app.tap("logout");

        assertEquals(Login.class, app.top().getClass());
        // Every other key, login included, must be gone, leaving a map that holds only the did
        // entry.
        assertEquals(Collections.singletonMap("did", "fcm-device-1"), preferences().getAll());
    }

    @Test
    public void menuRowsOpenProfileGoogleFitAndReferral() {
        AppDriver app = openMenu();
        assertTrue(app.screen().contains("[name] Asha"));

        // Both the header and the profile row open the profile screen; back returns to the Menu
        // between the taps.
        app.tap("profileHeader");
        assertEquals(UserProfile.class, app.top().getClass());
        app.back();
        app.tap("profile");
        assertEquals(UserProfile.class, app.top().getClass());
        app.back();
        app.tap("googleFitLL");
        assertEquals(GoogleFit.class, app.top().getClass());
        app.back();
        app.tap("refer");
        assertEquals(Referral.class, app.top().getClass());
    }

    @Test
    public void googleFitConnectsTheGoogleAccount() {
        AppDriver app = openMenu();
        app.tap("googleFitLL");
        // A fresh sign-in starts with Google Fit not connected.
        assertTrue(app.screen(), app.screen().contains("[google_fit_status] Google Fit is not connected"));

        app.tap("google_fit_connect");
        app.tap("Allow");
        // Allow with no email typed must not return to GoogleFit, so the account prompt is still
        // on top.
        assertFalse("no account typed yet", app.top() instanceof GoogleFit);
        app.type("Email", "asha@example.com");
        app.tap("Allow");

        assertEquals(GoogleFit.class, app.top().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("[google_fit_status] Google Fit is connected (asha@example.com)"));
        View connect = app.find("google_fit_connect");
        // Once the account is connected, the connect button is either removed or hidden.
        assertTrue(connect == null || !connect.isShown());

        // Reopening the screen shows that the connection is kept.
        app.back();
        app.tap("googleFitLL");
        assertTrue(app.screen().contains("Google Fit is connected (asha@example.com)"));
    }
}
