/*
 * Robolectric tests that drive AppController's public calls through a signed-in app and a local
 * backend started fresh on port 8766 before each test and stopped after. They check that each
 * notification type opens its screen, that the daily reminder fires a day later, the device-id
 * limit and its refusal path, the upgrade dialogs, the version code and the text of each Volley
 * error. AppDriver signs in, launches screens, taps and waits, and its list of outside intents
 * records what left the app. The helpers read posted notifications, dialog text and device
 * registrations.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/** AppController's public calls: notifications, the daily reminder, device ids, upgrade dialogs, version, error texts. */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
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

    static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Intent opens(Notification notification) {
        // The notification's pending intent is read back as the intent it would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static String dialogMessage(AppDriver app) {
        // Reads the message view of the dialog AppDriver reports as showing.
        return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Another phone of the same user asks the backend for a device slot. */
    static boolean otherDeviceRegisters(String did) throws Exception {
        // Posts as the same user the tests sign in, so the reply shows whether the backend still
        // has a free device slot.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8766/api/updateDeviceId").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("token=idtoken-919876543210&platform=A&imei=0&did=" + did).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(all.next()).getBoolean("status");
        }
    }

    @Test
    public void showNotificationOpensTheScreenOfItsKind() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

        // The last argument picks the target: 0 opens Navigation and 4 opens Notifications; image,
        // id and title may be empty or null for these.
        controller.showNotification("Stay on track", "Your workout is waiting", null, "", "", 0);
        assertEquals("Stay on track", AppDriver.lastNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Navigation.class.getName(), opens(AppDriver.lastNotification()).getComponent().getClassName());
        controller.showNotification("Notes", "You have new notifications", null, "", "", 4);
        assertEquals(Notifications.class.getName(), opens(AppDriver.lastNotification()).getComponent().getClassName());

        // Type 1 carries a group id and title; launching the intent loads that group's two posts.
        controller.showNotification("Yoga Life", "Morning yoga flow", image, "2", "Yoga Life", 1);
        assertEquals("Morning yoga flow", AppDriver.lastNotification().extras.getString(Notification.EXTRA_TEXT));
        app.launch(GroupNewsFeed.class, opens(AppDriver.lastNotification()));
        assertEquals("Yoga Life", ((Toolbar) app.find("toolbar")).getTitle());
        assertEquals(2, ((ListView) app.find("postsListview")).getCount());

        // a second group's notification opens that group, not the first one's
        controller.showNotification("Weight Loss", "Ten minute fat burner", image, "1", "Weight Loss", 1);
        app.launch(GroupNewsFeed.class, opens(AppDriver.lastNotification()));
        assertEquals("Weight Loss", ((Toolbar) app.find("toolbar")).getTitle());

        // Type 3 carries a gym id, and the gym page shows its address.
        controller.showNotification("Iron Paradise Fitness", "New offers this month", image, "g1", "", 3);
        app.launch(GymDetails.class, opens(AppDriver.lastNotification()));
        assertTrue(app.screen(), app.screen().contains("Shop 4, Sai Complex"));
        // Five calls leave five notifications, so none replaced another.
        assertEquals(5, shadowOf(notificationManager()).size());
    }

    @Test
    public void dailyReminderPostsItsNotificationADayLater() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);

        AppController.getInstance().scheduleDailyReminder(app.top(), AppController.requestCode);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm counts elapsed time and wakes the device, due one day after scheduling, within
        // 5 seconds.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 5_000);
        // Nothing is posted at scheduling time; the notification appears only when the alarm
        // fires.
        assertNull(shadowOf(notificationManager()).getNotification(AppController.requestCode));

        shadowOf(alarms).fireAlarm(alarm);
        app.settle();

        Notification reminder = shadowOf(notificationManager()).getNotification(AppController.requestCode);
        assertEquals("Its time for today's workout", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Navigation.class.getName(), opens(reminder).getComponent().getClassName());
    }

    @Test
    public void deviceIdIsRegisteredRemovedAndARefusalLeadsToLogin() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();
        // Signing in registers this phone, so the tablet takes the second slot and the laptop is
        // refused.
        assertTrue(controller.preferences.getBoolean("update_did", false));
        assertTrue(otherDeviceRegisters("tablet"));
        assertFalse("the limit is two devices", otherDeviceRegisters("laptop"));

        // Removing this phone's id frees a slot, which the laptop then takes.
        controller.removeDeviceId();
        app.settle();
        assertTrue(otherDeviceRegisters("laptop"));

        // A new id with update_did false makes Navigation register again, and the backend refuses
        // it since both slots are taken.
        controller.preferences.edit().putString("did", "third-phone").putBoolean("update_did", false).commit();
        app.launch(Navigation.class, null);

        assertEquals("Max device limit exceeded !", dialogMessage(app));
        // The refusal signs the user out and clears the stored name before the dialog's OK leads
        // to Login.
        assertFalse(controller.preferences.getBoolean("login", true));
        assertFalse(controller.preferences.contains("name"));
        app.tap("OK");
        assertEquals(Login.class, app.top().getClass());
    }

    @Test
    public void deviceIdRequestsEndWhenTheServerDoesNotAnswer() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();
        List<String> ended = new ArrayList<>();
        // Counts finished requests by URL, which is how a request that never gets an answer is
        // seen to end.
        controller.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) ended.add(request.getUrl());
        });
        server.stall("updateDeviceId");
        server.stall("removeDeviceId");
        controller.updateDeviceId();
        controller.removeDeviceId();

        // Both stalled calls must still finish, so each request gives up on its own rather than
        // waiting forever.
        assertTrue(app.until(() -> ended.size() == 2));
    }

    @Test
    public void upgradeDialogsOpenTheStore() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();

        controller.showOptionalUpgradeDialog("Version 2 is out", app.top());
        assertEquals("Version 2 is out", dialogMessage(app));
        // The optional upgrade dialog has no Cancel button and cannot be dismissed by tapping
        // outside.
        assertNull(app.find("Cancel"));
        assertFalse(shadowOf(app.dialog()).isCancelable());

        int opened = app.outside.size();
        controller.showUpgradeDialog("Please update to continue", app.top());
        assertEquals("Please update to continue", dialogMessage(app));
        app.tap("Cancel");
        assertNull(app.dialog());
        // Cancel closes the forced dialog without sending anything out of the app.
        assertEquals(opened, app.outside.size());

        controller.showUpgradeDialog("Please update to continue", app.top());
        app.tap("Upgrade");
        Intent store = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.fitcoach.app", store.getDataString());
        // Upgrade opens the store page and then kills the app's process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void versionCodeIsTheManifestsVersionCode() {
        // Expects the manifest version code, 1.
        assertEquals(1, AppController.getInstance().getVersionCode());
    }

    @Test
    public void aFailedRequestShowsTheErrorDialog() throws Exception {
        AppDriver app = MoreMenuTest.openMenu();
        // With the backend down, the reset confirmation's request fails to connect.
        server.stop();
        app.tap("reset");
        app.tap("Gym Workout");
        app.tap("YES");

        assertEquals("No Internet Connection", dialogMessage(app));
        app.tap("OK");

        // a server that takes the request and never answers
        server = backend.BackendServer.start(8766);
        // A restarted server that stalls the reset call makes the same steps end with the timeout
        // text.
        server.stall("resetProgram");
        app.tap("reset");
        app.tap("Gym Workout");
        app.tap("YES");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
    }

    @Test
    public void errorDialogTextFollowsTheVolleyError() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();
        VolleyError[] errors = {new TimeoutError(), new NoConnectionError(), new AuthFailureError(), new ServerError(),
                new NetworkError(), new ParseError(), new VolleyError()};
        // Texts pair with errors by index; auth-failure and parse errors share one text, and a
        // plain VolleyError shows an empty message.
        String[] texts = {"Server is taking too long to respond", "No Internet Connection", "Error Occured, Please try later",
                "Server Error, Please try later", "Network Error, Please try later", "Error Occured, Please try later", ""};
        for (int i = 0; i < errors.length; i++) {
            controller.showErrorDialog(errors[i], app.top());
            assertEquals(texts[i], dialogMessage(app));
            assertTrue(app.dialog() instanceof AlertDialog);
            // Each dialog is closed before the next error, so dialogMessage reads the new one.
            app.tap("OK");
        }
    }
}
