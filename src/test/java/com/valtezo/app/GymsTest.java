/*
 * Opens the Gyms tab against the default stub backend, signed in at a set location, and checks the
 * list, the details screens of a listed gym and of a nearby place, offer QR codes, calls,
 * directions, the gallery, and behaviour when the backend fails or stalls. The static helpers are
 * shared with GymRulesTest: openGyms signs in and waits for the list, rows and names read every
 * row through the list's adapter, openRow scrolls to a row, taps it and waits for GymDetails to
 * fill, and text and shown read views of the top activity.
 */
package com.valtezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.ymex.widget.banner.Banner;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import me.gujun.android.taggroup.TagGroup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GymsTest {
    backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = backend.BackendServer.start(8766);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in at this location in this city, allows Navigation to read it, then opens the Gyms tab and waits for its list. */
    static AppDriver openGyms(String phone, double lat, double lng, String city) {
        AppDriver app = new AppDriver().locate(lat, lng, city).signIn(phone, "Asha");
        app.answerPermissions(true);
        app.tap("navigation_tab_gyms");
        app.until(() -> app.dialog() == null);
        return app;
    }

    static AppDriver openPune(String phone) {
        return openGyms(phone, 18.5204, 73.8567, "Pune");
    }

    /** Every row of the gyms list as "name | location | features or - when hidden", with " | premium" when the badge shows. */
    static List<String> rows(AppDriver app) {
        ListView list = (ListView) app.top().findViewById(R.id.gymsListView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with no recycled view builds each row afresh, so rows off screen are read
            // too and scrolling does not change the result.
            View row = list.getAdapter().getView(i, null, list);
            View features = row.findViewById(R.id.features);
            // Features read "-" whenever that view is not VISIBLE, which tells a hidden text from
            // an empty one.
            out.add(text(row, R.id.name) + " | " + text(row, R.id.location) + " | "
                    + (features.getVisibility() == View.VISIBLE ? text(row, R.id.features) : "-")
                    + (row.findViewById(R.id.premium).getVisibility() == View.VISIBLE ? " | premium" : ""));
        }
        return out;
    }

    static List<String> names(AppDriver app) {
        List<String> out = new ArrayList<>();
        // Each name is the text up to its first " | " separator.
        for (String row : rows(app)) out.add(row.substring(0, row.indexOf(" | ")));
        return out;
    }

    /** Scrolls the gyms list to the row with this name and taps it; waits for GymDetails to load. */
    static void openRow(AppDriver app, String name) {
        ListView list = (ListView) app.top().findViewById(R.id.gymsListView);
        // The index in names matches the list position, since both follow the adapter's order;
        // selecting it puts the row on screen so tap can find it.
        list.setSelection(names(app).indexOf(name));
        app.settle();
        app.tap(name);
        // Done when GymDetails is on top, no dialog shows and the name view has text, that is once
        // the details answer has filled the screen.
        app.until(() -> app.top() instanceof GymDetails && app.dialog() == null
                && !((TextView) app.top().findViewById(R.id.name)).getText().toString().isEmpty());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(AppDriver app, int id) {
        // Searches the whole window of the top activity rather than a single row.
        return text(app.top().getWindow().getDecorView(), id);
    }

    static boolean shown(AppDriver app, int id) {
        return app.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The stub data's expected list order; the first four are listed gyms and the last four nearby
     * places, which alone remain when the gyms request fails.
     */
    static final List<String> PUNE = Arrays.asList("Iron Paradise Fitness", "Powerhouse Gym Kothrud", "Core Cross Training",
            "Flex Studio", "Shivaji Nagar Body Works", "Warje Fitness Point", "Hadapsar Health Club", "Gold Fitness Zone");

    @Test
    public void gymsTabListsListedGymsThenNearbyPlacesAndABannerOpensItsGym() {
        AppDriver app = openPune("9811100001");

        assertEquals(PUNE, names(app));
        // A listed gym row shows a shortened address, its features and the premium badge; the
        // place row at index 4 hides its features.
        assertEquals("Iron Paradise Fitness | Baner,  Pune | Cardio, Weights, Yoga, Steam, Lockers | premium", rows(app).get(0));
        assertEquals("Shivaji Nagar Body Works | 221,  Jangli Maharaj Road,  Shivajinagar | -", rows(app).get(4));

        app.tap("more_slider_image");   // the first banner: the nearest listed gym that has one
        app.until(() -> app.top() instanceof GymDetails && app.dialog() == null);
        assertEquals("Core Cross Training", text(app, R.id.name));
    }

    @Test
    public void tryAgainReloadsTheListWithoutDuplicates() {
        // Only the next gyms request fails, so the list first holds just the places and the retry
        // fetches the gyms; equality with PUNE shows each place still appears once.
        server.failNext("getGymsOfCity");
        AppDriver app = openPune("9811100002");

        assertEquals("Unable to connect !", app.toast());
        assertEquals(PUNE.subList(4, 8), names(app));

        app.tap("tryAgain");
        // The list grows once the retry's answer arrives; settle lets it finish before comparing.
        app.until(() -> names(app).size() > 4);
        app.settle();
        assertEquals(PUNE, names(app));
        assertNull(app.find("tryAgain"));
    }

    @Test
    public void listWithoutTheServersAnswerShowsThePlacesAndTryAgain() {
        // A stalled gyms request leaves the same places-only list together with the retry button.
        server.stall("getGymsOfCity");
        AppDriver app = openPune("9811100007");
        assertEquals(PUNE.subList(4, 8), names(app));
        assertNotNull(app.find("tryAgain"));
    }

    @Test
    public void listedGymShowsEverySectionAndAnOfferOpensItsQrCode() throws Exception {
        AppDriver app = openPune("9811100003");
        openRow(app, "Powerhouse Gym Kothrud");

        assertEquals("Plot 12, Karve Road, Kothrud, Pune, Maharashtra 411038", text(app, R.id.address));
        assertEquals("kothrud@powerhouse.example", text(app, R.id.email));
        assertEquals("http://powerhouse.example", text(app, R.id.website));
        assertEquals("Strength floor, steam room and a 24 hour cardio zone.", text(app, R.id.details));
        assertTrue(text(app, R.id.timings).startsWith("Monday: 00:00 - 23:59\n"));
        assertTrue(text(app, R.id.timings).endsWith("Saturday: 00:00 - 23:59\nSunday: 07:00 - 13:00\n"));
        assertArrayEquals(new String[] {"Cardio", "Weights", "Yoga", "Trainer", "Showers"}, ((TagGroup) app.top().findViewById(R.id.features)).getTags());
        assertArrayEquals(new String[] {"Card", "UPI", "Net Banking"}, ((TagGroup) app.top().findViewById(R.id.payment)).getTags());
        assertTrue(shown(app, R.id.premium));
        assertNotNull(((ImageView) app.top().findViewById(R.id.expandedImage)).getDrawable());
        assertEquals(4, ((RecyclerView) app.top().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        ViewGroup plans = (ViewGroup) app.top().findViewById(R.id.plansLinearLayout);
        // One child besides the three plan rows, so index 2 is the second plan.
        assertEquals(1 + 3, plans.getChildCount());
        View halfYearly = plans.getChildAt(2);
        // Each plan row shows name, duration, the full price struck through and the offer price.
        assertEquals("Half yearly 6 Months ₹ 12000/- ₹ 8999/-", text(halfYearly, R.id.name) + " " + text(halfYearly, R.id.duration)
                + " " + text(halfYearly, R.id.price) + " " + text(halfYearly, R.id.offer));
        assertTrue((((TextView) halfYearly.findViewById(R.id.price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        app.tap("Half yearly");
        assertTrue(app.top() instanceof QRCode);
        // The QR image is read back as pixels and decoded with ZXing's QRCodeReader, so the check
        // covers the encoded text rather than the bitmap itself.
        Bitmap qr = ((BitmapDrawable) ((ImageView) app.find("qr_code_image")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("POWERHOUSE-M6-5R1X", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void callButtonCallsTheGymOnceAllowedAndTheAddressOpensDirections() {
        AppDriver app = openPune("9811100004");
        openRow(app, "Iron Paradise Fitness");

        // Tapping the address sends a maps directions URL ending in the gym's latitude and
        // longitude.
        app.tap("address");
        Intent directions = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("https://www.google.com/maps?daddr=18.559,73.7868", directions.getDataString());

        // With the permission already granted no Dexter screen appears, and the call intent
        // follows the directions one at index 1 with the gym's phone number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.tap("fab");
        app.until(() -> app.outside.size() == 2);
        assertEquals(Intent.ACTION_CALL, app.outside.get(1).getAction());
        assertEquals("tel:+912025550101", app.outside.get(1).getDataString());
    }

    @Test
    public void detailsTheServerDoesNotAnswerEndInTheErrorDialogAndLeaveNothingToCallOrFind() {
        AppDriver app = openPune("9811100006");
        // Stalled only after the list has loaded, so the failure hits the details request alone.
        server.stall("getGymDetails");
        app.tap("Iron Paradise Fitness");
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
        app.tap("OK");

        // With no details loaded, tapping the address and the call button sends nothing outside
        // and leaves GymDetails on top.
        app.tap("address");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.tap("fab");
        assertTrue(app.top() instanceof GymDetails);
        assertTrue(app.outside.isEmpty());
    }

    @Test
    public void placeShowsItsPlacesDetailsAndPhotos() {
        AppDriver app = openPune("9811100005");
        openRow(app, "Gold Fitness Zone");

        // A place shows its formatted_address, website, hours lines and three photos, and hides
        // details, features, payment, email and plans.
        assertEquals("14, Sakore Nagar, Viman Nagar, Pune, Maharashtra 411014, India", text(app, R.id.address));
        assertEquals("http://goldfitnesszone.example", text(app, R.id.website));
        assertEquals("Monday: 6:00 AM - 10:00 PM\nTuesday: 6:00 AM - 10:00 PM\nWednesday: 6:00 AM - 10:00 PM\nThursday: 6:00 AM - 10:00 PM\n"
                + "Friday: 6:00 AM - 10:00 PM\nSaturday: 7:00 AM - 8:00 PM\nSunday: Closed", text(app, R.id.timings));
        assertEquals(3, ((RecyclerView) app.top().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertNotNull(((ImageView) app.top().findViewById(R.id.expandedImage)).getDrawable());
        for (int id : new int[] {R.id.detailsLinearLayout, R.id.featuresLinearLayout, R.id.paymentLinearLayout, R.id.emailLinearLayout, R.id.plansLinearLayout})
            assertFalse(shown(app, id));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.tap("fab");
        app.until(() -> app.outside.size() == 1);
        assertEquals(Intent.ACTION_CALL, app.outside.get(0).getAction());
        // The call URI carries the place's phone number with its spaces as given.
        assertEquals("tel:020 2555 0611", app.outside.get(0).getDataString());
    }

    @Test
    public void galleryOpensAtTheTappedImageAndZooms() {
        AppDriver app = openPune("9811100006");
        openRow(app, "Powerhouse Gym Kothrud");
        RecyclerView thumbs = (RecyclerView) app.top().findViewById(R.id.recyclerView);
        // The thumbnail is scrolled on screen so its view holder exists before it is clicked.
        thumbs.scrollToPosition(2);
        app.settle();

        thumbs.findViewHolderForAdapterPosition(2).itemView.performClick();
        app.settle();
        assertTrue(app.top() instanceof GymGallery);
        // The banner's first child is its ViewPager; the gallery holds all four images and opens
        // at the tapped one, index 2.
        ViewPager pager = (ViewPager) ((Banner) app.top().findViewById(R.id.banner)).getChildAt(0);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        View page = null;
        // The ViewPager keeps neighbouring pages as children too, so the current one is the child
        // whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        SubsamplingScaleImageView image = (SubsamplingScaleImageView) page.findViewById(R.id.imageView);
        // until waits for the full image to load before its source width and enabled zoom are
        // checked.
        assertTrue(app.until(image::hasImage));
        assertEquals(320, image.getSWidth());
        assertTrue(image.isZoomEnabled());
    }
}
