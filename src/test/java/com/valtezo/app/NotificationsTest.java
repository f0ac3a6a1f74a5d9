/*
 * Checks how notifications are stored and shown. A push delivered to the signed-in app becomes a
 * system notification, and opening it leads to the Notifications list. Each row opens a single
 * post, a gym's details or an outside link, depending on the screen number stored with it.
 * saveNotification writes records through the application object, and getNotifications returns
 * them newest first, with ids going on from the highest. Each test runs against a backend started
 * on port 8766, and stalled endpoints are used to reach the timeout message.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.valtezo.app.model.NoteRecord;
import io.realm.RealmResults;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved notifications (AppController.saveNotification) listed by Notifications, opened from a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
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

    /** Posts a notification for screen 4 and opens the screen its tap opens. */
    static void openFromNotification(AppDriver app) throws Exception {
        // A notification for screen 4 leads to the Notifications list when opened, as the assert
        // checks; the other fields are left empty or null.
        AppController.getInstance().showNotification("Valtezo", "You have new notifications", null, "", "", 4);
        app.openNotification();
        assertEquals(Notifications.class, app.top().getClass());
    }

    static String titleAt(ListView list, int row) {
        // getChildAt counts only rows that are laid out, so the row must be on screen or this
        // throws.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aPushIsShownListedAndOpensItsPost() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        // The push targets post 2 for page 1 and screen 4, with an image served by the test
        // backend.
        app.deliverPush(new Intent().putExtra("title", "Five sugar swaps that work").putExtra("body", "Small changes that add up")
                .putExtra("image", "http://localhost:8766/img/post_sugar.png").putExtra("page", "1").putExtra("screen", "4").putExtra("id", "2"));
        // The system notification carries the push body as its text.
        assertEquals("Small changes that add up", AppDriver.lastNotification().extras.getString(Notification.EXTRA_TEXT));

        app.openNotification();
        ListView list = (ListView) app.find("notificationsListView");
        // The delivered push was saved, so the list holds exactly that one row.
        assertEquals(1, list.getCount());
        assertEquals("Five sugar swaps that work", titleAt(list, 0));
        app.tap("Five sugar swaps that work");
        assertEquals(SinglePost.class, app.top().getClass());
        // The post screen shows the longer description loaded for the post, not the notification
        // body.
        assertTrue(app.screen(), app.screen().contains("[blogDescription] Small changes that add up over a month."));

        app.back();
        // With post details stalled, tapping the row again waits for the timeout text.
        server.stall("getPostDetails");
        app.tap("Five sugar swaps that work");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
    }

    @Test
    public void aNewRegistrationIdIsKeptAndSentToTheBackend() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.deliverPush(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "fcm-7"));

        // The new token is stored under did straight away.
        assertEquals("fcm-7", AppController.getInstance().preferences.getString("did", ""));
        // The backend's device list for the user's digits gets the token later, so until polls for
        // it.
        assertTrue(app.until(() -> server.devices.get("919876543210").contains("fcm-7")));
    }

    @Test
    public void savedNotificationsOpenTheirPostGymOrLink() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();
        // Arguments are description, target, title, image and screen; screen 3 opens a gym by id,
        // 1 a post by id and 4 an outside link, as the taps below show.
        controller.saveNotification("New offers this month", "g1", "Iron Paradise Fitness", "http://localhost:8766/img/gym_iron_paradise.png", "3");
        controller.saveNotification("Small changes that add up", "2", "Five sugar swaps that work", "http://localhost:8766/img/post_sugar.png", "1");
        controller.saveNotification("Why the breath leads every pose", "http://localhost:8766/page/post-5", "Breathing for beginners", "", "4");
        openFromNotification(app);

        ListView list = (ListView) app.find("notificationsListView");
        assertEquals(3, list.getCount());
        // The list runs newest first, so the last record saved is row 0.
        assertEquals("Breathing for beginners", titleAt(list, 0));
        assertEquals("Five sugar swaps that work", titleAt(list, 1));
        assertEquals("Iron Paradise Fitness", titleAt(list, 2));
        assertTrue(app.screen().contains("[description] Small changes that add up"));

        app.tap("Five sugar swaps that work");
        assertEquals(SinglePost.class, app.top().getClass());
        // The toolbar title is not part of the saved record, so it comes from the loaded post.
        assertEquals("Weight Loss", ((Toolbar) app.find("toolbar")).getTitle());
        String screen = app.screen();
        assertTrue(screen, screen.contains("[blogTitle] Five sugar swaps that work"));
        assertTrue(screen, screen.contains("[blogDescription] Small changes that add up over a month."));
        // Tapping the title inside the post sends the post's page link outside.
        app.tap("Five sugar swaps that work");
        assertEquals("http://localhost:8766/page/post-2", app.outside.get(app.outside.size() - 1).getDataString());
        app.back();

        app.tap("Iron Paradise Fitness");
        assertEquals(GymDetails.class, app.top().getClass());
        // The gym screen gets the saved target as its id extra.
        assertEquals("g1", app.top().getIntent().getStringExtra("id"));
        assertTrue(app.screen(), app.screen().contains("Shop 4, Sai Complex"));
        app.back();

        app.tap("Breathing for beginners");
        // Screen-4 rows show a wait toast and send the stored link outside.
        assertEquals("Please Wait !", app.toast());
        assertEquals("http://localhost:8766/page/post-5", app.outside.get(app.outside.size() - 1).getDataString());
        app.withoutChrome().tap("Breathing for beginners");
        assertNull(app.outside.get(app.outside.size() - 1).getPackage());

        // a row of another type drawn into the recycled row of the post keeps no picture
        controller.saveNotification("Gyms reopen on Monday", "-", "Holiday hours", "", "2");
        openFromNotification(app);
        ListView rows = (ListView) app.find("notificationsListView");
        // The newly saved holiday note is row 0, which pushes the post down to row 2.
        View postRow = rows.getChildAt(2);
        // Waits for the post row's picture to load, so that its clearing below means something.
        assertTrue(app.until(() -> ((ImageView) postRow.findViewById(R.id.pic)).getDrawable() != null));
        // Binds row 0, the holiday note, into the post row's view, passing it as the recycled
        // convertView.
        rows.getAdapter().getView(0, postRow, rows);
        assertNull(((ImageView) postRow.findViewById(R.id.pic)).getDrawable());
    }

    @Test
    public void withoutNotificationsTheScreenSaysSo() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        openFromNotification(app);

        // With no saved records, a toast says so and the list is empty.
        assertEquals("No Notifications!", app.toast());
        assertEquals(0, ((ListView) app.find("notificationsListView")).getCount());
    }

    @Test
    public void idsGoOnFromTheHighestAndTheNewestComesFirst() {
        new AppDriver().signIn(PHONE, "Asha");
        AppController controller = AppController.getInstance();
        controller.saveNotification("first", "1", "One", "", "1");
        controller.saveNotification("second", "2", "Two", "", "1");
        controller.saveNotification("third", "3", "Three", "", "1");

        RealmResults<NoteRecord> notes = controller.getNotifications();
        // Three saves with no earlier records give ids 1, 2 and 3, and the list comes back newest
        // first.
        assertEquals(3, notes.size());
        assertEquals(3, notes.get(0).id);
        assertEquals("Three", notes.get(0).getTitle());
        assertEquals(2, notes.get(1).id);
        assertEquals(1, notes.get(2).id);
        assertEquals("third", notes.get(0).getDescription());
        assertEquals("3", notes.get(0).getTarget());
        // The date is stored as text such as hh:mm AM, dd-Mon-yyyy; only its shape is checked,
        // because the value depends on the clock.
        assertTrue(notes.get(0).getDate(), notes.get(0).getDate().matches("\\d\\d:\\d\\d [AP]M, \\d\\d-\\w{3}-\\d{4}"));
    }
}
