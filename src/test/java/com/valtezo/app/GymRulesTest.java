/*
 * Checks the rules the gyms list and gym details follow, against a backend whose gyms and places
 * are swapped for four built gyms and two places lying due north of the user's location. setUp
 * writes that data to a temp file and starts the backend with backend.data naming it, then clears
 * the property. The tests open the tab and read rows and detail texts through GymsTest's helpers.
 * The last test walks the call permission flow through the Dexter permission screen.
 */
package com.valtezo.app;

import static com.valtezo.app.GymsTest.openGyms;
import static com.valtezo.app.GymsTest.openRow;
import static com.valtezo.app.GymsTest.rows;
import static com.valtezo.app.GymsTest.shown;
import static com.valtezo.app.GymsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.karumi.dexter.DexterActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import me.gujun.android.taggroup.TagGroup;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GymRulesTest {
    backend.BackendServer server;

    /** The catalog with its gyms and places replaced by the ones below, around (20.0, 73.78) in Nashik. */
    @Before
    public void setUp() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), StandardCharsets.UTF_8));
        // The gyms sit at rising latitudes on the user's longitude, so r1 is nearest and r4
        // farthest; two are premium, and offering and payment hold pipe-separated codes that the
        // app shows as names.
        data.put("gyms", new JSONArray()
                .put(gym("r1", "Alpha Gym", 20.005, 1, "Shop 1, College Road, Nashik, Maharashtra 422005", "0|1", "1|2"))
                .put(gym("r2", "Beta Fitness", 20.010, 0, "Gangapur Road, Nashik", "", ""))
                .put(gym("r3", "Gamma Strength", 20.015, 1, "Plot 9 Trimbak Road, Nashik, Maharashtra", "4|9", "0"))
                .put(gym("r4", "Delta Club", 20.020, 0, "Unit 3, Pathardi Phata, Nashik, Maharashtra 422010", "8", "0")));
        // The first place carries every optional field and one photo; the second has only the
        // required ones and no photos.
        data.put("places", new JSONArray()
                .put(new JSONObject().put("place_id", "PL-nashik-01").put("name", "Nashik Body Lab").put("vicinity", "5, Canada Corner, Sharanpur Road, Nashik")
                        .put("formatted_address", "5, Canada Corner, Sharanpur Road, Nashik, Maharashtra 422002, India").put("lat", 20.008).put("lng", 73.78)
                        .put("types", new JSONArray().put("gym")).put("formatted_phone_number", "0253 255 0101").put("website", "http://bodylab.example")
                        .put("weekday_text", new JSONArray().put("Monday: 6:00 AM - 1:00 PM, 4:00 - 9:00 PM").put("Tuesday: Closed"))
                        .put("photos", new JSONArray().put("PH-nashik-01-a")))
                .put(new JSONObject().put("place_id", "PL-nashik-02").put("name", "Panchavati Fitness").put("vicinity", "Panchavati, Nashik")
                        .put("formatted_address", "Panchavati, Nashik, Maharashtra 422003, India").put("lat", 20.012).put("lng", 73.78)
                        .put("types", new JSONArray().put("gym")).put("photos", new JSONArray())));
        File file = File.createTempFile("gyms", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", file.getPath());
        server = backend.BackendServer.start(8766);
        // Cleared once the server has started, so later tests start the backend on the default
        // data.
        System.clearProperty("backend.data");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every gym from this builder has the same timings and contact pattern, with picture, email,
     * website and one gallery image derived from its id and name.
     */
    static JSONObject gym(String id, String name, double lat, int premium, String address, String offering, String payment) throws Exception {
        JSONArray timings = new JSONArray();
        for (int day = 0; day < 7; day++)
            timings.put(new JSONObject().put("isActive", day != 1).put("timeFrom", day == 1 ? "" : "06:00").put("timeTill", day == 1 ? "" : "21:30"));
        return new JSONObject().put("id", id).put("city", "Nashik").put("name", name).put("address", address).put("lat", lat).put("lng", 73.78)
                .put("pic", "img/" + id + ".png").put("banner", "").put("ph", "+912535550100").put("email", id + "@gyms.example")
                .put("website", "http://" + id + ".example").put("description", name + " in Nashik.").put("premium", premium)
                .put("offering", offering).put("payment", payment).put("timings", timings)
                .put("gallery", new JSONArray().put("img/" + id + "_1.png")).put("offers", "");
    }

    static AppDriver openNashik(String phone) {
        return openGyms(phone, 20.0, 73.78, "Nashik");
    }

    @Test
    public void listPutsPremiumGymsFirstThenTheOthersThenPlacesWithShortAddressesAndFeatureNames() {
        AppDriver app = openNashik("9822200001");

        // Premium gyms lead, Gamma before Alpha, then Beta and Delta in distance order, then the
        // places. Locations rejoin comma parts with a doubled space: Alpha's four-part address
        // keeps its second and third parts, Gamma's three-part one its first two, two-part
        // addresses stay whole, and a four-part place vicinity drops its last part. Beta's empty
        // offering shows an empty features text, while place rows hide it.
        assertEquals(Arrays.asList(
                "Gamma Strength | Plot 9 Trimbak Road,  Nashik | Crossfit, Showers | premium",
                "Alpha Gym | College Road,  Nashik | Cardio, Weights | premium",
                "Beta Fitness | Gangapur Road, Nashik | ",
                "Delta Club | Pathardi Phata,  Nashik | Trainer",
                "Nashik Body Lab | 5,  Canada Corner,  Sharanpur Road | -",
                "Panchavati Fitness | Panchavati, Nashik | -"), rows(app));
    }

    @Test
    public void timingsShowEachDayOrClosedAndPlacesShowTheirHoursLines() {
        AppDriver app = openNashik("9822200002");
        openRow(app, "Alpha Gym");

        // Gym timings give one "Day: from - till" line per day, each ending in a newline, while a
        // place's hours are its weekday_text lines joined without a trailing one.
        assertEquals("Monday: 06:00 - 21:30\nTuesday: Closed\nWednesday: 06:00 - 21:30\nThursday: 06:00 - 21:30\n"
                + "Friday: 06:00 - 21:30\nSaturday: 06:00 - 21:30\nSunday: 06:00 - 21:30\n", text(app, R.id.timings));
        assertArrayEquals(new String[] {"Cardio", "Weights"}, ((TagGroup) app.top().findViewById(R.id.features)).getTags());
        assertArrayEquals(new String[] {"Card", "UPI"}, ((TagGroup) app.top().findViewById(R.id.payment)).getTags());

        app.back();
        openRow(app, "Nashik Body Lab");
        assertEquals("Monday: 6:00 AM - 1:00 PM, 4:00 - 9:00 PM\nTuesday: Closed", text(app, R.id.timings));
    }

    @Test
    public void placeWithoutOptionalFieldsHidesTheirRows() {
        AppDriver app = openNashik("9822200003");
        openRow(app, "Panchavati Fitness");

        // The details address is the place's formatted_address; without a phone number, website,
        // hours or photos those rows and the call button are hidden, and no dialog is left open.
        assertEquals("Panchavati, Nashik, Maharashtra 422003, India", text(app, R.id.address));
        assertFalse(shown(app, R.id.fab));
        assertFalse(shown(app, R.id.websiteLinearLayout));
        assertFalse(shown(app, R.id.timingsLinearLayout));
        assertFalse(shown(app, R.id.galleryLinearLayout));
        assertNull(app.dialog());
    }

    /** Answers the permission request the Dexter screen made. */
    static void answer(AppDriver app, int result) {
        // Waits until the Dexter screen is on top and has recorded a requested permission; any
        // result other than granted is answered as a denial.
        assertTrue(app.until(() -> app.top() instanceof DexterActivity && shadowOf(app.top()).getLastRequestedPermission() != null));
        app.answerPermissions(result == PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void callDeniedExplainsAndAsksAgainAndDeniedForGoodLeadsToTheSettings() {
        AppDriver app = openNashik("9822200004");
        openRow(app, "Delta Club");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

        // With a rationale to show, a denial brings up the explanation dialog.
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        app.tap("fab");
        answer(app, PackageManager.PERMISSION_DENIED);
        assertTrue(app.screen().contains("needs PHONE CALL permission to place the call"));

        // Without a rationale after a denial, the refusal counts as permanent, so the dialog's
        // Grant opens the app's details settings with a toast instead of asking again, and no call
        // intent is ever sent.
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        app.tap("Grant");   // asks again; this time it is denied for good
        answer(app, PackageManager.PERMISSION_DENIED);
        assertTrue(app.screen().contains("needs PHONE CALL permission to place the call"));
        app.tap("Grant");
        Intent settings = app.outside.get(app.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.valtezo.app", settings.getDataString());
        assertEquals("Go to Permissions to Grant PHONE", app.toast());
        assertTrue(app.outside.stream().noneMatch(i -> Intent.ACTION_CALL.equals(i.getAction())));
    }
}
