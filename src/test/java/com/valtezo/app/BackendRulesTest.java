/*
 * Each test starts the backend on port 8766, posts form requests to its api endpoints through
 * post, and checks the JSON replies, with a fresh server per test through startBackend and
 * stopBackend. The tests set backend state directly through server calls (addCoupon, grantTrial,
 * grantPlan, advanceDays) between requests. In every test a user first calls login with an idtoken
 * value, after which the matching uid value works as the token on the other endpoints.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend rules the app rests on, through HTTP requests to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
    /**
     * Set in startBackend and stopped in stopBackend, so no coupons, devices or plans carry over
     * from one test to the next.
     */
    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception { server = backend.BackendServer.start(8766); }

    @After
    public void stopBackend() { server.stop(); }

    /** POSTs the form fields (name, value, ...) to the endpoint of base_url and returns the JSON reply. */
    static JSONObject post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come in name, value pairs, so an odd count throws when fields[i + 1] is read;
        // only values are URL-encoded, and names go in as given.
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        // The port must match the one startBackend passes to BackendServer.start.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8766/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Replies with status 400 or above are read from the error stream, so error replies are
        // parsed as JSON too rather than throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) reply.write(b, 0, n);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    @Test
    public void deviceLimitCountsOtherDevicesOfTheUserOnly() throws Exception {
        post("login", "token", "idtoken-111");
        post("login", "token", "idtoken-222");
        assertTrue(post("updateDeviceId", "token", "uid-111", "did", "d1", "platform", "A").getBoolean("status"));
        assertTrue(post("updateDeviceId", "token", "uid-111", "did", "d2", "platform", "A").getBoolean("status"));
        // Registering d1 again succeeds even though the user already has two devices, so a known
        // device does not count against the limit.
        assertTrue(post("updateDeviceId", "token", "uid-111", "did", "d1", "platform", "A").getBoolean("status"));
        // A third distinct device for the same user is refused: with d1 and d2 stored, d3 goes
        // over the two-device limit.
        assertFalse(post("updateDeviceId", "token", "uid-111", "did", "d3", "platform", "A").getBoolean("status"));
        // The same device id is accepted for another user, since only that user's own devices are
        // counted.
        assertTrue(post("updateDeviceId", "token", "uid-222", "did", "d3", "platform", "A").getBoolean("status"));
        assertTrue(post("removeDeviceId", "token", "uid-111", "did", "d2").getBoolean("status"));
        assertTrue(post("updateDeviceId", "token", "uid-111", "did", "d3", "platform", "A").getBoolean("status"));
        // A uid that never logged in is refused, and login does not accept a uid in place of an
        // idtoken.
        assertFalse(post("updateDeviceId", "token", "uid-999", "did", "d1", "platform", "A").getBoolean("status"));
        assertFalse(post("login", "token", "uid-111").getBoolean("status"));
    }

    @Test
    public void couponIsValidOncePerUser() throws Exception {
        post("login", "token", "idtoken-111");
        post("login", "token", "idtoken-222");
        assertEquals("Invalid coupon code", post("checkCoupon", "token", "uid-111", "code", "FIT7").getString("msg"));
        server.addCoupon("FIT7", 7);
        // The spaces around the code are accepted, so the backend compares the trimmed code.
        JSONObject used = post("checkCoupon", "token", "uid-111", "code", " FIT7 ");
        assertTrue(used.getBoolean("status"));
        assertEquals(7, used.getInt("days"));
        // The coupon's 7 days show up as the trial; the 0.02 delta allows for time passing between
        // the two requests.
        assertEquals(7.0, post("getSubscriptionStatus", "token", "uid-111", "platform", "A").getDouble("trial"), 0.02);
        assertEquals("Coupon code already used", post("checkCoupon", "token", "uid-111", "code", "FIT7").getString("msg"));
        // A code already used by one user still works for another.
        assertTrue(post("checkCoupon", "token", "uid-222", "code", "FIT7").getBoolean("status"));
    }

    @Test
    public void subscriptionAndTrialStates() throws Exception {
        post("login", "token", "idtoken-111");
        JSONObject fresh = post("getSubscriptionStatus", "token", "uid-111", "platform", "A");
        // Without a trial the key is missing altogether, and the subscription field is an empty
        // string rather than an array.
        assertFalse(fresh.has("trial"));
        assertEquals("", fresh.get("subscription"));
        assertFalse(post("getProgress", "token", "uid-111", "workout_id", "1").getBoolean("subscribed"));

        server.grantTrial("111", 3);
        assertEquals(3.0, post("getSubscriptionStatus", "token", "uid-111", "platform", "A").getDouble("trial"), 0.02);
        assertTrue(post("getProgress", "token", "uid-111", "workout_id", "2").getBoolean("subscribed"));
        // Moving the clock 3.1 days past a 3-day trial ends it, and getProgress stops reporting
        // subscribed.
        server.advanceDays(3.1);
        assertFalse(post("getSubscriptionStatus", "token", "uid-111", "platform", "A").has("trial"));
        assertFalse(post("getProgress", "token", "uid-111", "workout_id", "2").getBoolean("subscribed"));

        server.grantPlan("111", "bw");
        JSONObject paid = post("getSubscriptionStatus", "token", "uid-111", "platform", "A");
        assertEquals("bw", paid.getJSONArray("subscription").getJSONObject(0).getString("product_id"));
        assertTrue(post("getProgress", "token", "uid-111", "workout_id", "1").getBoolean("subscribed"));
        // The bw plan unlocks workout 1 but not workout 2, while the all plan also unlocks workout
        // 3.
        assertFalse(post("getProgress", "token", "uid-111", "workout_id", "2").getBoolean("subscribed"));
        server.grantPlan("111", "all");
        assertTrue(post("getProgress", "token", "uid-111", "workout_id", "3").getBoolean("subscribed"));
    }
}
