/*
 * Runs the profile screen end to end through AppDriver against a local backend on port 8766, which
 * each test starts before it runs and stops after. Each test signs in, reaches UserProfile through
 * the More tab and the Menu, and acts on widgets by id or by visible text. It then checks toasts,
 * the top screen, the app's SharedPreferences and what the backend returns for getProfile. The
 * backend helper posts forms straight to the API with a fixed token, so a test can seed or read
 * server state without going through the screens.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile screen (opened from the Menu): load, dialogs, date picker, kg/lbs, checks, update, photo and crop. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The profile screen shows this number as bare digits, "919876543210", with the plus sign and
     * spaces dropped.
     */
    static final String PHONE = "+91 98765 43210";
    /**
     * Sent as the token field by backend(); getProfile with this token returns the profile the
     * signed-in app has just updated, as the first test checks.
     */
    static final String TOKEN = "idtoken-919876543210";

    /**
     * A new server for each test, on the same port that backend() and the expected picture URLs
     * use.
     */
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
     * The app keeps the profile fields here after a successful update, under keys such as
     * "gender", "weight" and "weight_unit".
     */
    static SharedPreferences preferences() {
        return AppController.getInstance().preferences;
    }

    /**
     * The cast to TextView also covers EditText fields, because EditText extends TextView.
     */
    static String text(AppDriver app, String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** From the More tab, opens the Menu (its fifth tile), then the profile. */
    static AppDriver openProfile(AppDriver app) {
        MoreMenuTest.tapTile(app, 4);
        app.tap("profile");
        // Failing here gives a clear message if navigation ended on another screen, before any
        // field lookups run.
        assertEquals(UserProfile.class, app.top().getClass());
        return app;
    }

    /**
     * setDoOutput turns the request into a POST whose body is "token=" + TOKEN followed by form,
     * so callers pass form either empty or starting with "&". Scanner with the \A delimiter
     * returns the whole body in one next() call; an empty body would throw NoSuchElementException
     * rather than return null.
     */
    static JSONObject backend(String endpoint, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8766/api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("token=" + TOKEN + form).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(all.next());
        }
    }

    /**
     * month is zero-based, as DatePicker.updateDate expects: pickDate(app, 1990, 4, 15) shows
     * "15/5/1990" in the dob field.
     */
    static void pickDate(AppDriver app, int year, int month, int day) {
        app.tap("dob");
        ((DatePicker) app.find("datePicker")).updateDate(year, month, day);
        app.tap("ok");
    }

    @Test
    public void profileLoadsIsEditedAndUpdated() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_more");
        openProfile(app);
        assertEquals("Asha", text(app, "name"));
        // An email field that is still empty shows "", since nothing has been set on the server
        // for this new account.
        assertEquals("919876543210", text(app, "phone"));
        assertEquals("", text(app, "email"));

        // Each choice is stored as a code: female becomes "F", Muscle Gain becomes "2" and High
        // becomes "3", as the assertions below check.
        app.tap("female");
        app.tap("goal");
        app.tap("Muscle Gain");
        app.tap("intensity");
        app.tap("High");
        pickDate(app, 1990, 4, 15);
        // Straight after picking, day and month are not zero-padded; after reloading from the
        // server the same date shows as "15/05/1990".
        assertEquals("15/5/1990", text(app, "dob"));
        app.type("height", "165");
        app.type("weight", "60");
        app.type("email", "asha@example.com");
        app.type("address", "12 MG Road, Pune");
        app.tap("update");

        assertEquals("Profile Updated !", app.toast());
        // A successful update closes the profile and leaves the Menu on top.
        assertEquals(Menu.class, app.top().getClass());
        assertEquals("asha@example.com", preferences().getString("email", ""));
        assertEquals("F", preferences().getString("gender", ""));
        assertEquals("2", preferences().getString("goal", ""));
        assertEquals("3", preferences().getString("intensity", ""));
        assertEquals("60", preferences().getString("weight", ""));
        assertEquals("kg", preferences().getString("weight_unit", ""));
        assertEquals("165", preferences().getString("height", ""));
        // Any value from 30 to 39 passes, because the exact age depends on the date the test runs.
        assertTrue(preferences().getString("age", "").matches("3\\d"));
        JSONObject stored = backend("getProfile", "").getJSONObject("profile");
        assertEquals("asha@example.com", stored.getString("email"));
        // Only equality between device and server is checked, whatever format the dob takes.
        assertEquals(preferences().getString("dob", ""), stored.getString("dob"));

        // Reopening loads the profile from the server again, so these values prove the round trip
        // rather than leftover field state.
        app.tap("profile");
        assertEquals("asha@example.com", text(app, "email"));
        assertEquals("15/05/1990", text(app, "dob"));
        assertEquals("Muscle Gain", text(app, "goal"));
        assertEquals("High", text(app, "intensity"));
        assertEquals("12 MG Road, Pune", text(app, "address"));
    }

    @Test
    public void updateChecksTheFieldsInOrder() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_more");
        openProfile(app);
        app.type("name", "");

        app.tap("update");
        assertEquals("Enter Name", app.toast());
        app.type("name", "Asha");
        app.tap("update");
        assertEquals("Select Goal ", app.toast());
        app.tap("goal");
        app.tap("Weight loss");
        app.tap("update");
        assertEquals("Select Intensity ", app.toast());
        app.tap("intensity");
        app.tap("Low");
        app.tap("update");
        assertEquals("Enter Birthday ", app.toast());
        pickDate(app, 1992, 0, 1);
        app.tap("update");
        assertEquals("Enter Height", app.toast());
        app.type("height", "170");
        app.tap("update");
        assertEquals("Enter Weight", app.toast());
        app.type("weight", "70");
        app.tap("update");
        assertEquals("Enter Email", app.toast());
        app.type("email", "asha@example.com");
        app.tap("update");
        assertEquals("Enter Address", app.toast());
        // A failed check leaves the user on the profile screen.
        assertEquals(UserProfile.class, app.top().getClass());
        app.type("address", "Pune");
        app.tap("update");
        assertEquals("Profile Updated !", app.toast());

        // a server that takes the requests and never answers
        server.stall("updateProfile");
        app.tap("profile");
        app.tap("update");
        // assertTrue passes only if until returns true, that is, only if the timeout dialog
        // appears while the stalled request hangs.
        assertTrue(app.until(() -> app.find("Server is taking too long to respond") != null));
        app.tap("OK");
        app.back();
        // With getProfile stalled, opening the profile shows a connection toast and a tryAgain
        // view instead of the form.
        server.stall("getProfile");
        app.tap("profile");
        assertTrue(app.until(() -> "Unable to connect !".equals(app.toast())));
        assertNotNull(app.find("tryAgain"));
    }

    @Test
    public void poundsAreSentAsKilogramsAndShownBackInPounds() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        // Seeds a complete profile at 60 kg so that the screen opens in kg; a%40b.example is the
        // URL-encoded form of an address with "@".
        backend("updateProfile", "&gender=F&goal=1&intensity=2&dob=631152000&height=165&weight=60&weight_units=kg&email=a%40b.example&address=Pune");
        app.tap("navigation_tab_more");
        openProfile(app);
        assertEquals("kg", text(app, "weight_units"));

        // Tapping the unit toggles it from kg to lbs.
        app.tap("weight_units");
        assertEquals("lbs", text(app, "weight_units"));
        app.type("weight", "150");
        app.tap("update");

        // 150 lbs × 0.453592 = 68.0388 kg is what gets stored, while the unit stays "lbs".
        assertEquals(150 * 0.453592, Double.parseDouble(preferences().getString("weight", "")), 1e-9);
        assertEquals("lbs", preferences().getString("weight_unit", ""));
        JSONObject stored = backend("getProfile", "").getJSONObject("profile");
        assertEquals(150 * 0.453592, stored.getDouble("weight"), 1e-9);
        assertEquals("lbs", stored.getString("weight_unit"));

        app.tap("profile");
        // Reopening converts 68.0388 kg back to 150 lbs for display, and an unchanged update sends
        // the same kilograms again, so nothing is converted twice.
        assertEquals(150, Double.parseDouble(text(app, "weight")), 1e-9);
        assertEquals("lbs", text(app, "weight_units"));
        app.tap("update");
        assertEquals(150 * 0.453592, backend("getProfile", "").getJSONObject("profile").getDouble("weight"), 1e-9);
    }

    @Test
    public void photoIsPickedCroppedAndSentAsTheCirclePicture() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        backend("updateProfile", "&gender=F&goal=1&intensity=2&dob=631152000&height=165&weight=60&weight_units=kg&email=a%40b.example&address=Pune");
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "selfie.jpg");
        photo.getParentFile().mkdirs();
        // A new BufferedImage is all black; only its size and the orientation tag matter for the
        // checks.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Granting these through the Robolectric shadow lets the picker open without a runtime
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.tap("navigation_tab_more");
        openProfile(app);

        app.tap("profile_pic");
        app.tap(photo.getAbsolutePath());
        assertEquals(Crop.class, app.top().getClass());
        // Leaving the crop screen with back, without cropping, leads to the error dialog checked
        // next.
        app.tap("back");
        assertTrue(app.screen(), app.screen().contains("Something went wrong, Please try later !"));
        app.tap("OK");

        app.tap("profile_pic");
        app.tap(photo.getAbsolutePath());
        Bitmap shown = ((BitmapDrawable) ((CropImageView) app.find("cropImageView")).getDrawable()).getBitmap();
        // 300 wide and 400 tall: the crop view shows the 400 × 300 file rotated by its EXIF tag.
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        app.tap("ok");

        assertEquals(UserProfile.class, app.top().getClass());
        Bitmap circle = ((BitmapDrawable) ((ImageView) app.find("profile_pic")).getDrawable()).getBitmap();
        assertEquals(500, circle.getWidth());
        assertEquals(500, circle.getHeight());
        app.tap("update");

        assertTrue(app.until(() -> "Profile Updated !".equals(app.toast())));
        String pic = preferences().getString("pic", "");
        // startsWith accepts anything after the path, while the next line requires the server to
        // hold the exact same string.
        assertTrue(pic, pic.startsWith("http://localhost:8766/pic/1.png"));
        assertEquals(pic, backend("getProfile", "").getJSONObject("profile").getString("pic"));
        HttpURLConnection download = (HttpURLConnection) new URL(pic).openConnection();
        assertEquals(200, download.getResponseCode());
        assertNotNull(ImageIO.read(download.getInputStream()));
    }
}
