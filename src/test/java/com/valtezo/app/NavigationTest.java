/*
 * Checks the main Navigation screen after sign-in. Each bottom tab must put its fragment in the
 * navigation container. Answering the fine-location permission stores the device position and city
 * on the application object and decides which gyms are listed. The referral code is shared from
 * the More tab tile, and shown and shared from the Menu's refer row. A backend on port 8766 runs
 * around each test, and the sign-in phone comes from PersonalTrainingTest.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import com.valtezo.app.fragment.GymsFragment;
import com.valtezo.app.fragment.MoreFragment;
import com.valtezo.app.fragment.NewsFeedFragment;
import com.valtezo.app.fragment.PersonalTrainingFragment;
import com.valtezo.app.fragment.WorkoutsFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Navigation: the tabs, the location and city, and the referral code. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception { server = backend.BackendServer.start(8766); }

    @After
    public void stopBackend() { server.stop(); }

    static String sharedText(AppDriver app) {
        // Takes the latest outside intent, checks that it is a chooser and returns the text of the
        // share intent it wraps.
        Intent chooser = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void mainScreenSwitchesAmongItsFiveTabs() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        // The static activity field must hold the same instance the driver has on top.
        assertSame(app.top(), Navigation.activity);
        String[] tabs = {"navigation_tab_workouts", "navigation_tab_gyms", "navigation_tab_feed", "navigation_tab_training", "navigation_tab_more"};
        Class<?>[] shown = {WorkoutsFragment.class, GymsFragment.class, NewsFeedFragment.class, PersonalTrainingFragment.class, MoreFragment.class};
        // Tabs and fragments are paired by index, so the two arrays must stay in the same order.
        for (int i = 0; i < tabs.length; i++) {
            app.tap(tabs[i]);
            assertEquals(shown[i], ((Navigation) app.top()).getSupportFragmentManager().findFragmentById(R.id.navigation_container).getClass());
        }
    }

    @Test
    public void deviceLocationAndCityChooseTheGyms() {
        AppDriver app = new AppDriver().locate(18.5204, 73.8567, "Pune").signIn(PersonalTrainingTest.PHONE, "Asha");
        Navigation navigation = (Navigation) app.top();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(navigation).getLastRequestedPermission().requestedPermissions[0]);
        // Until the permission is answered, no position or city is set: latitude is null and city
        // is empty.
        assertNull(AppController.getInstance().latitude);
        assertEquals("", AppController.getInstance().city);

        // Granting the permission fills latitude, longitude and city with exactly the values given
        // to locate.
        app.answerPermissions(true);
        assertEquals(18.5204, AppController.getInstance().latitude, 0);
        assertEquals(73.8567, AppController.getInstance().longitude, 0);
        assertEquals("Pune", AppController.getInstance().city);

        app.tap("navigation_tab_gyms");
        assertTrue(app.screen(), app.screen().contains("Iron Paradise Fitness"));
    }

    @Test
    public void inviteTileSharesTheReferralCode() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        app.tap("navigation_tab_more");
        app.tap("category_img");
        assertTrue(sharedText(app).endsWith("My referral code: VZ13210"));
    }

    @Test
    public void referRowShowsTheCodeAndSharesIt() {
        AppDriver app = new AppDriver().signIn(PersonalTrainingTest.PHONE, "Asha");
        // Opens the Menu directly instead of going through the More tab.
        app.launch(Menu.class, null);
        app.tap("refer");
        assertTrue(app.top() instanceof Referral);
        assertEquals("VZ13210", PersonalTrainingTest.text(app, "referral_code"));
        app.tap("referral_share");
        assertTrue(sharedText(app).endsWith("My referral code: VZ13210"));
    }
}
