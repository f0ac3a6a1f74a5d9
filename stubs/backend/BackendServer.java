// Stand-in for the app's backend server (R.string.base_url = http://localhost:8766/api/), and for the two outside
// web APIs the app fetches by fixed host: the Places nearby/details/photo API (R.string.places_api) and the video
// config host (R.string.vimeo_player). The catalog is read at start from a plain data file (system property
// "backend.data", default "stubs/backend/data.json" relative to the working directory); what requests change
// (users and profiles, device ids, progress) is kept in memory while it runs. A new user has no trial, no plan and
// no coupon; only a test's own calls grantTrial / grantPlan / addCoupon add them.
// Run: java -cp <classes>:<android-all jar> backend.BackendServer [port]   (port 8766 when none is given)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

public class BackendServer {
    static final long DAY = 86400000L;
    final HttpServer http;
    final String base;                                              // http://localhost:<port>/
    final JSONObject data;
    final Map<String, JSONObject> users = new LinkedHashMap<>();    // phone digits -> profile
    public final Map<String, Set<String>> devices = new HashMap<>();       // phone -> device ids
    final Map<String, long[]> progress = new HashMap<>();           // phone/workoutId -> {days done, epoch day of last}
    final Map<String, Long> trials = new HashMap<>();               // phone -> trial end (ms)
    final Map<String, List<String>> plans = new HashMap<>();        // phone -> product ids
    final Map<String, Integer> coupons = new HashMap<>();           // code -> days
    final Set<String> usedCoupons = new HashSet<>();                // phone/code
    final Map<String, byte[]> pics = new HashMap<>();               // user id -> uploaded PNG
    final Set<String> refused = new HashSet<>();                    // phones whose sign-in is refused (test-only)
    final Set<String> failing = new HashSet<>();                    // endpoints whose next call fails with HTTP 500 (test-only)
    final Set<String> stalled = new HashSet<>();                    // endpoints (last path part) that never answer (test-only)
    long clockOffset;

    BackendServer(int port) throws IOException, JSONException {
        InputStream in = new FileInputStream(new File(System.getProperty("backend.data", "stubs/backend/data.json")));
        data = new JSONObject(new String(read(in), "UTF-8"));
        in.close();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::serve);
        http.start();
    }

    public static BackendServer start(int port) throws IOException, JSONException { return new BackendServer(port); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        System.out.println("Backend stand-in listening at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8766).base);
    }

    // ---- test-only calls: the only ways to give a user a trial, a plan or a coupon ----
    public synchronized void grantTrial(String phone, double days) { trials.put(phone, Math.max(now(), trials.getOrDefault(phone, 0L)) + (long) (days * DAY)); }
    public synchronized void grantPlan(String phone, String productId) { plans.computeIfAbsent(phone, k -> new ArrayList<>()).add(productId); }
    public synchronized void addCoupon(String code, int days) { coupons.put(code, days); }
    public synchronized void advanceDays(double days) { clockOffset += (long) (days * DAY); }
    public synchronized void refuseSignIn(String phone) { refused.add(phone); }
    public synchronized void failNext(String endpoint) { failing.add(endpoint); }
    public synchronized void stall(String endpoint) { stalled.add(endpoint); }

    long now() { return System.currentTimeMillis() + clockOffset; }

    synchronized void serve(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=UTF-8";
        int code = 200;
        String path = ex.getRequestURI().getPath();
        if (stalled.contains(path.substring(path.lastIndexOf('/') + 1))) return;   // no reply: the caller's read times out
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(read(ex.getRequestBody()), "UTF-8")));
            Object reply = null;
            if (path.startsWith("/api/")) reply = api(path.substring(5), p);
            else if (path.equals("/maps/api/place/nearbysearch/json")) reply = nearby(p);
            else if (path.equals("/maps/api/place/details/json")) reply = placeDetails(p.get("placeid"));
            else if (path.matches("/video/[^/]+/config")) reply = videoConfig(path.split("/")[2]);
            if (reply != null) body = reply.toString().getBytes("UTF-8");
            else if ((body = file(path, p)) != null) type = path.startsWith("/page/") ? "text/html; charset=UTF-8" : path.startsWith("/media/") ? "video/mp4" : "image/png";
            else { code = 404; body = "{\"status\":false,\"msg\":\"Not found\"}".getBytes("UTF-8"); }
        } catch (Exception e) {
            code = 500;
            body = ("{\"status\":false,\"msg\":\"" + e + "\"}").getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- the app's endpoints: POST form fields (getMoreHome is a GET), JSON replies ----
    JSONObject api(String name, Map<String, String> p) throws Exception {
        if (failing.remove(name)) throw new IllegalStateException(name + " is down");
        if (name.equals("login")) return login(p.getOrDefault("token", ""));
        if (name.equals("getMoreHome")) return moreHome();
        String phone = phoneOf(p.get("token"));
        if (phone == null) return fail("Invalid token");
        JSONObject user = users.get(phone);
        switch (name) {
            case "updateDeviceId": {
                Set<String> ids = devices.computeIfAbsent(phone, k -> new LinkedHashSet<>());
                if (!ids.contains(p.get("did")) && ids.size() >= data.getInt("deviceLimit")) return fail("Max device limit exceeded");
                ids.add(p.get("did"));
                return ok();
            }
            case "removeDeviceId": return ok().put("status", devices.getOrDefault(phone, new HashSet<String>()).remove(p.get("did")));
            case "getSubscriptionStatus": {
                JSONObject r = ok();
                if (trials.getOrDefault(phone, 0L) > now()) r.put("trial", Math.floor((trials.get(phone) - now()) * 100.0 / DAY) / 100);
                JSONArray subs = new JSONArray();
                for (String id : plans.getOrDefault(phone, new ArrayList<String>())) subs.put(new JSONObject().put("product_id", id));
                return r.put("subscription", subs.length() == 0 ? "" : subs).put("workouts", data.getJSONArray("workouts"));
            }
            case "checkCoupon": {
                String c = p.getOrDefault("code", "").trim();
                if (!coupons.containsKey(c)) return fail("Invalid coupon code");
                if (!usedCoupons.add(phone + "/" + c)) return fail("Coupon code already used");
                grantTrial(phone, coupons.get(c));
                return ok().put("days", coupons.get(c));
            }
            case "getProgress": case "updateProgress": case "getWeeklyWorkout": {
                JSONObject w = find("workouts", "id", p.get("workout_id"));
                if (w == null) return fail("Unknown workout");
                String key = phone + "/" + w.getString("id");
                long[] pr = progress.computeIfAbsent(key, k -> new long[]{0, -1});
                int days = w.getInt("days"), total = w.getInt("weeks") * days, done = (int) pr[0];
                long today = now() / DAY;
                boolean updated = false;
                if (name.equals("updateProgress") && done < total && pr[1] != today
                        && String.valueOf(done / days + 1).equals(p.getOrDefault("week", "").trim())
                        && String.valueOf(done % days + 1).equals(p.getOrDefault("day", "").trim())) {
                    pr[0] = ++done;
                    pr[1] = today;
                    updated = true;
                }
                int week = Math.min(done / days + 1, w.getInt("weeks")), day = done < total ? done % days + 1 : days + 1;
                JSONObject r = ok().put("week", week).put("day", day).put("start", done < total && pr[1] != today)
                        .put("remaining", String.valueOf(total - done)).put("subscribed", subscribed(phone, w.getString("tag")));
                if (name.equals("updateProgress")) r.put("updated", updated);
                if (!name.equals("getWeeklyWorkout")) return r;
                int asked = p.containsKey("week") ? Integer.parseInt(p.get("week").trim()) : week;
                if (asked < 1 || asked > w.getInt("weeks")) return fail("Unknown week");
                JSONArray list = new JSONArray();
                for (int d = 1; d <= days; d++) {
                    JSONArray exs = plan(w.getString("tag"), num(user.opt("intensity"), 2), num(user.opt("goal"), 3), Collections.singleton((d - 1) % 6 + 1), asked);
                    int secs = 0;
                    for (int i = 0; i < exs.length(); i++) secs += exs.getJSONObject(i).getString("type").equals("1") ? exs.getJSONObject(i).getInt("duration") : 4 * exs.getJSONObject(i).getInt("repetitions");
                    list.put(new JSONObject().put("day", String.valueOf(d)).put("summary", exs.length() + " exercises | " + (secs + 59) / 60 + " min").put("exercises", exs));
                }
                return r.put("week", asked).put("day", asked < week ? days + 1 : asked > week ? 0 : day).put("baseUrl", base).put("workouts", list);
            }
            case "getWorkoutExercises": {
                JSONObject w = find("workouts", "id", p.get("workout_id"));
                if (w == null) return fail("Unknown workout");
                Set<Integer> focus = new HashSet<>();
                for (String f : p.getOrDefault("focus", "").split("\\D+")) if (!f.isEmpty()) focus.add(Integer.parseInt(f));
                return ok().put("exercises", plan(w.getString("tag"), num(p.get("intensity"), 2), num(p.get("goal"), 3), focus, 1));
            }
            case "getExercises": {
                JSONArray list = new JSONArray();
                for (JSONObject e : all("exercises")) if (e.getString("tag").equals(p.get("tag")))
                    list.put(new JSONObject().put("id", e.getString("id")).put("name", e.getString("name")).put("thumbnail", base + e.getString("thumbnail"))
                            .put("video", e.getString("video")).put("download", base + "media/" + e.getString("video") + "-360.mp4"));
                return ok().put("subscribed", subscribed(phone, p.get("tag"))).put("exercises", list);
            }
            case "getDietCharts": {
                JSONObject w = find("workouts", "id", p.get("workout_id"));
                if (w == null) return fail("Unknown workout");
                JSONArray charts = new JSONArray();
                for (JSONObject c : all("diets")) if (c.getString("tag").equals(w.getString("tag")))
                    charts.put(new JSONObject().put("title", c.getString("title")).put("subtext", c.getString("subtext")).put("link", base + "page/" + c.getString("id")));
                return ok().put("charts", charts);
            }
            case "getFeed": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject post : all("posts")) if ("0".equals(p.get("groupId")) || post.getString("group_id").equals(p.get("groupId"))) list.add(post(post));
                list.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
                return ok().put("baseUrl", base).put("feed", list.isEmpty() ? "" : new JSONArray(list));
            }
            case "getPostDetails": {
                JSONObject post = find("posts", "id", p.get("postID"));
                if (post == null) return fail("Unknown post");
                return ok().put("baseUrl", base).put("groupName", find("groups", "id", post.getString("group_id")).getString("name")).put("feed", post(post));
            }
            case "getGymsOfCity": {
                final double lat = num(p.get("lat"), Double.NaN), lng = num(p.get("lng"), Double.NaN);
                String city = p.getOrDefault("city", "").trim();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject g : all("gyms"))
                    if (city.isEmpty() ? metres(lat, lng, g.getDouble("lat"), g.getDouble("lng")) < 50000 : g.getString("city").equalsIgnoreCase(city)) found.add(g);
                if (!Double.isNaN(lat + lng)) found.sort((a, b) -> Double.compare(metres(lat, lng, a.optDouble("lat"), a.optDouble("lng")), metres(lat, lng, b.optDouble("lat"), b.optDouble("lng"))));
                JSONArray gyms = new JSONArray(), banners = new JSONArray();
                for (JSONObject g : found) {
                    gyms.put(new JSONObject().put("id", g.get("id")).put("name", g.get("name")).put("address", g.get("address")).put("pic", g.get("pic"))
                            .put("offering", g.get("offering")).put("premium", g.get("premium")));
                    if (!g.getString("banner").isEmpty()) banners.put(new JSONObject().put("image", g.get("banner")).put("gym_id", g.get("id")));
                }
                return ok().put("baseUrl", base).put("banners", banners).put("gyms", gyms.length() == 0 ? "" : gyms);
            }
            case "getGymDetails": {
                JSONObject g = find("gyms", "id", p.get("id"));
                if (g == null) return fail("Unknown gym").put("baseUrl", base);
                JSONObject d = new JSONObject();
                for (String k : new String[]{"name", "address", "lat", "lng", "pic", "ph", "email", "website", "description", "offering", "payment", "premium"}) d.put(k, g.get(k));
                JSONArray gallery = new JSONArray();
                for (int i = 0; i < g.getJSONArray("gallery").length(); i++) gallery.put(new JSONObject().put("image", g.getJSONArray("gallery").getString(i)));
                return ok().put("baseUrl", base).put("details", d.put("timings", g.getJSONArray("timings").toString())).put("gallery", gallery).put("offers", g.get("offers"));
            }
            case "getProfile": {
                JSONObject r = new JSONObject();
                for (String k : new String[]{"name", "email", "ph", "pic", "gender", "height", "height_unit", "weight", "weight_unit", "dob", "address", "goal", "intensity"}) r.put(k, user.get(k));
                return ok().put("profile", r);
            }
            case "updateProfile": {
                JSONObject r = ok();
                for (String k : new String[]{"name", "gender", "goal", "intensity", "dob", "height", "weight", "weight_units", "email", "address"})
                    if (!p.getOrDefault(k, "").isEmpty()) user.put(k.equals("weight_units") ? "weight_unit" : k, p.get(k));
                if (user.isNull("height_unit") && !p.getOrDefault("height", "").isEmpty()) user.put("height_unit", "cm");
                if (!p.getOrDefault("pic", "").isEmpty()) {
                    pics.put(user.getString("id"), Base64.getMimeDecoder().decode(p.get("pic")));
                    user.put("pic", base + "pic/" + user.getString("id") + ".png?v=" + now());
                    r.put("pic", user.get("pic"));
                }
                return r.put("age", age(user));
            }
            case "resetProgram": {
                JSONObject w = find("workouts", "tag", p.get("tag"));
                if (w == null) return fail("Unknown program");
                progress.remove(phone + "/" + w.getString("id"));
                return ok().put("id", w.getString("id"));
            }
            case "getReferralCode": return ok().put("code", "VZ" + user.getString("id") + phone.substring(Math.max(0, phone.length() - 4)));
        }
        return null;
    }

    JSONObject login(String token) throws JSONException {
        if (!token.matches("idtoken-\\d+") || refused.contains(token.substring(8))) return fail("Sign-in could not be verified");
        String phone = token.substring(8);
        boolean created = !users.containsKey(phone);
        if (created) {
            JSONObject u = new JSONObject().put("id", String.valueOf(users.size() + 1)).put("ph", phone);
            for (String k : new String[]{"name", "pic", "email", "gender", "height", "height_unit", "weight", "weight_unit", "dob", "address", "goal", "intensity"}) u.put(k, JSONObject.NULL);
            users.put(phone, u);
        }
        JSONObject u = users.get(phone), d = new JSONObject().put("age", age(u));
        for (String k : new String[]{"id", "name", "pic", "ph", "gender", "weight", "weight_unit", "height", "height_unit", "goal", "intensity"}) d.put(k, u.get(k));
        return ok().put("new", created).put("data", d);
    }

    JSONObject moreHome() throws JSONException {
        JSONArray banners = new JSONArray(), cats = new JSONArray();
        for (JSONObject b : all("moreBanners")) banners.put(new JSONObject().put("image", b.get("image")).put("link", base + b.getString("link")));
        for (JSONObject g : all("groups")) cats.put(new JSONObject().put("id", g.get("id")).put("name", g.get("name")).put("image", g.get("image")));
        return ok().put("baseUrl", base).put("banners", banners).put("categories", cats);
    }

    // a day's exercise list: the tag's warm-up (timed, type "1") then up to 6 exercises for the focus areas
    // (reps, type "2"; focus 6 = full body), scaled by intensity 1-3, goal (1 lose weight: longer timed work,
    // 2 gain muscle: more reps) and week
    JSONArray plan(String tag, int intensity, int goal, Set<Integer> focus, int week) throws JSONException {
        JSONArray warm = new JSONArray(), main = new JSONArray(), rest = new JSONArray();
        double f = (0.75 + 0.25 * intensity) * (1 + 0.1 * (week - 1));
        for (JSONObject e : all("exercises")) {
            if (!e.getString("tag").equals(tag)) continue;
            JSONObject o = new JSONObject().put("id", e.get("id")).put("name", e.get("name")).put("thumbnail", base + e.getString("thumbnail")).put("video", e.get("video"));
            if (e.optBoolean("warmup")) {
                warm.put(o.put("type", "1").put("repetitions", "0").put("duration", String.valueOf(5 * Math.round(e.getInt("seconds") * f * (goal == 1 ? 1.25 : 1) / 5))));
                continue;
            }
            o.put("type", "2").put("duration", "0").put("repetitions", String.valueOf(Math.max(1, Math.round(e.getInt("reps") * f * (goal == 2 ? 1.2 : 1)))));
            boolean match = focus.isEmpty() || focus.contains(6);
            for (int i = 0; i < e.getJSONArray("focus").length(); i++) match |= focus.contains(e.getJSONArray("focus").getInt(i));
            (match ? main : rest).put(o);
        }
        for (int i = 0; main.length() < 3 && i < rest.length(); i++) main.put(rest.get(i));
        for (int i = 0; i < main.length() && i < 6; i++) warm.put(main.get(i));
        return warm;
    }

    JSONObject post(JSONObject src) throws JSONException {
        JSONObject o = new JSONObject(src.toString());
        o.remove("text");
        o.put("details", src.get("details").toString());
        if (!src.getString("link").isEmpty()) o.put("link", base + src.getString("link"));
        if (!src.getString("user_pic").isEmpty()) o.put("user_pic", base + src.getString("user_pic"));
        return o;
    }

    // ---- Places web API (nearbysearch, details) and the video config, in the shapes the callers read ----
    JSONObject nearby(Map<String, String> p) throws JSONException {
        // Any key parameter is ignored here, while the Places web service refuses a request
        // without a valid key with REQUEST_DENIED. All matches come back in one reply sorted by
        // distance; the real nearby search ranks by prominence unless rankby=distance is asked,
        // and pages its results twenty at a time with a next_page_token.
        String[] loc = p.getOrDefault("location", "").split(",");
        if (loc.length != 2) return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        // A missing radius falls back to 50000 metres here, where the real service requires a
        // radius unless it ranks by distance.
        final double lat = num(loc[0], Double.NaN), lng = num(loc[1], Double.NaN), radius = num(p.get("radius"), 50000);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject pl : all("places"))
            if (metres(lat, lng, pl.getDouble("lat"), pl.getDouble("lng")) <= radius && (!p.containsKey("type") || pl.getJSONArray("types").toString().contains("\"" + p.get("type") + "\""))) found.add(pl);
        found.sort((a, b) -> Double.compare(metres(lat, lng, a.optDouble("lat"), a.optDouble("lng")), metres(lat, lng, b.optDouble("lat"), b.optDouble("lng"))));
        JSONArray results = new JSONArray();
        for (JSONObject pl : found) results.put(place(pl).put("vicinity", pl.get("vicinity")).put("types", pl.get("types")));
        return new JSONObject().put("html_attributions", new JSONArray()).put("results", results).put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK");
    }

    JSONObject placeDetails(String id) throws JSONException {
        // No key is checked here, unlike the Places web service.
        JSONObject pl = find("places", "place_id", id);
        if (pl == null) return new JSONObject().put("html_attributions", new JSONArray()).put("status", id == null ? "INVALID_REQUEST" : "NOT_FOUND");
        JSONObject r = place(pl).put("formatted_address", pl.get("formatted_address"));
        for (String k : new String[]{"formatted_phone_number", "website"}) if (pl.has(k)) r.put(k, pl.get(k));
        if (pl.has("weekday_text")) r.put("opening_hours", new JSONObject().put("weekday_text", pl.get("weekday_text")));
        return new JSONObject().put("html_attributions", new JSONArray()).put("result", r).put("status", "OK");
    }

    JSONObject place(JSONObject pl) throws JSONException {
        JSONArray photos = new JSONArray();
        for (int i = 0; i < pl.getJSONArray("photos").length(); i++)
            photos.put(new JSONObject().put("photo_reference", pl.getJSONArray("photos").getString(i)).put("width", 1600).put("height", 1200));
        return new JSONObject().put("place_id", pl.get("place_id")).put("name", pl.get("name")).put("photos", photos)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", pl.get("lat")).put("lng", pl.get("lng"))));
    }

    JSONObject videoConfig(String id) throws JSONException {
        JSONObject v = video(id);
        if (v == null) return null;
        JSONArray files = new JSONArray();
        for (int h : new int[]{720, 360, 540})
            files.put(new JSONObject().put("profile", h).put("width", h * 16 / 9).put("height", h).put("mime", "video/mp4").put("fps", 30).put("quality", h + "p").put("url", base + "media/" + id + "-" + h + ".mp4"));
        return new JSONObject().put("request", new JSONObject().put("files", new JSONObject().put("progressive", files)))
                .put("video", new JSONObject().put("id", id).put("title", v.get("title")).put("duration", v.get("seconds")).put("thumbs", new JSONObject().put("640", base + v.getString("thumb")).put("960", base + v.getString("thumb"))));
    }

    // the videos of the catalog: the listed ones plus every exercise's video (titled by the exercise)
    JSONObject video(String id) throws JSONException {
        JSONObject v = find("videos", "id", id), e = find("exercises", "video", id);
        return v != null ? v : e == null ? null : new JSONObject().put("title", e.get("name")).put("seconds", e.optInt("seconds", 60)).put("thumb", e.get("thumbnail"));
    }

    // ---- files: generated PNGs for catalog images and place photos, uploaded profile pictures, video bytes, pages ----
    byte[] file(String path, Map<String, String> p) throws Exception {
        if (path.matches("/img/[\\w-]+\\.png")) return png(320, 180, path.hashCode());
        // The stub answers with the image bytes directly, while the Places photo service replies
        // with a redirect to the image. maxheight is ignored, and a missing maxwidth gives a width
        // of 400, where the service requires maxwidth or maxheight.
        if (path.equals("/maps/api/place/photo") && data.getJSONArray("places").toString().contains("\"" + p.get("photoreference") + "\"")) {
            int w = Math.min(num(p.get("maxwidth"), 400), 1600);
            return png(w, w * 3 / 4, p.get("photoreference").hashCode());
        }
        if (path.matches("/pic/\\d+\\.png")) return pics.get(path.substring(5, path.length() - 4));
        if (path.matches("/media/\\w+-(360|540|720)\\.mp4") && video(path.substring(7, path.indexOf('-'))) != null) {
            byte[] b = new byte[32768];
            new Random(path.hashCode()).nextBytes(b);
            return b;
        }
        if (path.startsWith("/page/")) {
            String id = path.substring(6);
            JSONObject item = id.startsWith("post-") ? find("posts", "id", id.substring(5)) : find("diets", "id", id);
            if (item == null) return null;
            JSONArray lines = item.optJSONArray(id.startsWith("post-") ? "text" : "meals");
            StringBuilder s = new StringBuilder("<html><body><h1>" + item.getString("title") + "</h1><p>" + item.getString("subtext") + "</p><ul>");
            for (int i = 0; lines != null && i < lines.length(); i++) s.append("<li>").append(lines.getString(i)).append("</li>");
            return s.append("</ul></body></html>").toString().getBytes("UTF-8");
        }
        return null;
    }

    static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (seed & 0xBFBFBF);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----
    // the ID token sign-in gives ("idtoken-<digits>") or the user's uid ("uid-<digits>") names a signed-in user
    String phoneOf(String token) {
        String phone = token == null ? null : token.startsWith("idtoken-") ? token.substring(8) : token.startsWith("uid-") ? token.substring(4) : null;
        return phone != null && users.containsKey(phone) ? phone : null;
    }

    boolean subscribed(String phone, String tag) {
        if (trials.getOrDefault(phone, 0L) > now()) return true;
        for (String id : plans.getOrDefault(phone, new ArrayList<String>())) if (id.equals(tag) || id.startsWith("all")) return true;
        return false;
    }

    Object age(JSONObject u) throws JSONException {
        if (u.isNull("dob")) return JSONObject.NULL;
        Calendar born = Calendar.getInstance(), today = Calendar.getInstance();
        born.setTimeInMillis(Long.parseLong(u.getString("dob")) * 1000);
        today.setTimeInMillis(now());
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        return String.valueOf(today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age);
    }

    List<JSONObject> all(String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray(name).length(); i++) list.add(data.getJSONArray(name).getJSONObject(i));
        return list;
    }

    JSONObject find(String name, String key, String value) throws JSONException {
        for (JSONObject o : all(name)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("status", true); }

    static JSONObject fail(String msg) throws JSONException { return new JSONObject().put("status", false).put("msg", msg); }

    static double num(Object s, double fallback) {
        try { return Double.parseDouble(String.valueOf(s).trim()); } catch (NumberFormatException e) { return fallback; }
    }

    static int num(Object s, int fallback) { return (int) num(s, (double) fallback); }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return Double.isNaN(a) ? Double.MAX_VALUE : 12742000 * Math.asin(Math.sqrt(a));
    }

    static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) if (!kv.isEmpty()) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
