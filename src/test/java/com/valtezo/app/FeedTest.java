/*
 * Drives the app through AppDriver against a stub backend started on port 8766 before each test,
 * covering the news feed tab and a group's feed: rows per post type, where taps lead, share text,
 * and empty, malformed, stalled or unreachable backends. Intents the app sends outside are read
 * from app.outside, and in-app screens from app.top(). Tests that restart the backend reassign
 * server, which stopBackend then stops.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news feed tab and a group's feed (from the More tab's group tiles): rows per post type, taps, share, retry. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * feedTriesAgainAfterANetworkError logs in at the backend with these same digits, minus the
     * plus sign and spaces.
     */
    static final String PHONE = "+91 98765 43210";
    /**
     * Every expected share text ends with this, after its part that depends on the post type.
     */
    static final String FOOTER = "\n\nCheckout VALTEZO! Your personal training fitness app!\n\nDownload it from here..\nhttps://play.google.com/store/apps/details?id=";

    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = backend.BackendServer.start(8766);
    }

    @After
    public void stopBackend() {
        server.stop();
        // A test can point the backend at its own data file through this property; clearing it
        // returns later starts to the default data.
        System.clearProperty("backend.data");
    }

    static ListView posts(AppDriver app) {
        return (ListView) app.find("postsListview");
    }

    /** Scrolls the feed to a row, as a person does before tapping it. */
    static void scrollTo(AppDriver app, int position) {
        // A ListView builds views only for rows on screen, so a row is scrolled into view before
        // find can reach its title; settle lets layout run.
        posts(app).setSelection(position);
        app.settle();
    }

    /** Scrolls the More tab's grid to a tile. */
    static void scrollToTile(AppDriver app, int position) {
        ((RecyclerView) app.find("recyclerView")).scrollToPosition(position);
        app.settle();
    }

    static Intent lastOutside(AppDriver app) {
        return app.outside.get(app.outside.size() - 1);
    }

    /** Taps the share button of the row showing this title; returns the text handed to the share sheet. */
    static String share(AppDriver app, String title) {
        View row = app.find(title);
        while (row.getParent() != posts(app)) row = (View) row.getParent();
        row.findViewById(R.id.share).performClick();
        app.settle();
        Intent chooser = lastOutside(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent comes wrapped in a chooser; its text is the EXTRA_TEXT of the wrapped
        // intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void feedTabShowsPostsAndOpensLinksAndVideos() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_feed");

        String screen = app.screen();
        // The screen text pairs each shown text with its view id, so these lines check a blog
        // title, a poster's name, and a workout title with its first two exercises joined by a
        // slash.
        assertTrue(screen, screen.contains("[blogTitle] How much protein do you need?"));
        assertTrue(screen, screen.contains("[name] Rahul"));
        assertTrue(screen, screen.contains("[workoutTitle] Valtezo Upper Body Workout"));
        assertTrue(screen, screen.contains("[workoutLeft] 90s Rowing Machine / 10x Bench Press"));
        assertEquals(8, posts(app).getCount());

        app.tap("How much protein do you need?");
        // A blog title opens its page URL in the browser package named here.
        assertEquals("http://localhost:8766/page/post-8", lastOutside(app).getDataString());
        assertEquals("com.android.chrome", lastOutside(app).getPackage());

        scrollTo(app, 2);
        app.tap("Deadlift form check");
        // A video row opens a vnd.youtube URI built from the video id.
        assertEquals("vnd.youtube:M7lc1UVf-VE", lastOutside(app).getDataString());
        scrollTo(app, 0);
        // Once withoutChrome is set, the intent names no package and the system chooses the app.
        app.withoutChrome().tap("How much protein do you need?");
        assertNull(lastOutside(app).getPackage());

        scrollTo(app, 7);
        app.tap("10 minute fat burner");
        // The last row plays inside the app, in VideoPlayer, which receives its video in the "url"
        // extra.
        assertEquals(VideoPlayer.class, app.top().getClass());
        assertEquals("404001", app.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void shareTextFollowsThePostType() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_feed");

        assertEquals("Check this article about How much protein do you need?\nhttp://localhost:8766/page/post-8\n\n" + FOOTER,
                share(app, "How much protein do you need?"));
        assertEquals(" Please wait ", app.toast());
        // The workout share lists all four exercises, one per line, where its row showed only two.
        assertEquals("I used valtezo to workout \n90s Rowing Machine\n10x Bench Press\n12x Lat Pulldown\n12x Bicep Curl\n" + FOOTER,
                share(app, "Valtezo Upper Body Workout"));
        scrollTo(app, 2);
        assertEquals("Check this video about Deadlift form check\n https://www.youtube.com/watch?v=M7lc1UVf-VE\n\n" + FOOTER,
                share(app, "Deadlift form check"));
    }

    @Test
    public void groupTileOpensThatGroupsFeed() {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_more");
        scrollToTile(app, 6);
        app.tap("Yoga Life");

        // A group tile opens GroupNewsFeed titled with the group's name and holding only that
        // group's two posts.
        assertEquals(GroupNewsFeed.class, app.top().getClass());
        assertEquals("Yoga Life", ((Toolbar) app.find("toolbar")).getTitle());
        String screen = app.screen();
        assertTrue(screen, screen.contains("[blogTitle] Breathing for beginners"));
        assertTrue(screen, screen.contains("[videoTitle] Morning yoga flow"));
        assertEquals(2, posts(app).getCount());

        // Taps behave as in the feed tab: blog links go to the browser package, or to none with
        // withoutChrome, and videos open VideoPlayer.
        app.tap("Breathing for beginners");
        assertEquals("http://localhost:8766/page/post-5", lastOutside(app).getDataString());
        app.withoutChrome().tap("Breathing for beginners");
        assertNull(lastOutside(app).getPackage());
        app.tap("Morning yoga flow");
        assertEquals(VideoPlayer.class, app.top().getClass());
        assertEquals("404002", app.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void groupFeedWithoutPostsWithAnUnreadablePostOrWithoutAnAnswer() throws Exception {
        // Adds group 4 with no posts and group 5 with two copies of the first post: id 90 complete
        // and id 91 without its youtube key.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        data.getJSONArray("groups").put(new JSONObject().put("id", "4").put("name", "Running Club").put("image", "img/group_running.png"));
        // a group whose older post lacks its "youtube" key
        data.getJSONArray("groups").put(new JSONObject().put("id", "5").put("name", "Cycling Club").put("image", "img/group_running.png"));
        // The toString round trip copies the post, so the edits below leave the original in the
        // array untouched.
        JSONObject post = new JSONObject(data.getJSONArray("posts").getJSONObject(0).toString()).put("group_id", "5");
        data.getJSONArray("posts").put(new JSONObject(post.toString()).put("id", "90").put("title", "Hill repeats"));
        post.remove("youtube");
        data.getJSONArray("posts").put(post.put("id", "91").put("timestamp", "1000"));
        Path file = Files.createTempFile("feed-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The backend takes its data file from backend.data when it starts, so it is restarted on
        // the same port.
        server.stop();
        System.setProperty("backend.data", file.toString());
        server = backend.BackendServer.start(8766);

        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        app.tap("navigation_tab_more");
        scrollToTile(app, 8);
        app.tap("Running Club");

        assertEquals(GroupNewsFeed.class, app.top().getClass());
        assertEquals("No Posts. Stay tuned !", app.toast());
        assertEquals(0, posts(app).getCount());

        app.back();
        scrollToTile(app, 9);
        app.tap("Cycling Club");
        // The post lacking its key brings up the error dialog; after OK, swiping the list shows
        // the readable post 90.
        assertNotNull(app.find("Something went wrong, Please try later !"));
        app.tap("OK");
        app.swipe("up", "postsListview");
        assertTrue(app.screen(), app.screen().contains("Hill repeats"));

        app.back();
        // A stalled getFeed never answers, so until polls until the connection toast shows, and
        // the retry button is offered.
        server.stall("getFeed");
        app.tap("Cycling Club");
        assertTrue(app.until(() -> "Unable to connect !".equals(app.toast())));
        assertNotNull(app.find("tryAgain"));
    }

    @Test
    public void feedTriesAgainAfterANetworkError() throws Exception {
        AppDriver app = new AppDriver().signIn(PHONE, "Asha");
        server.stop();
        // With the backend stopped, the first feed request cannot connect: a toast, no rows and a
        // retry button follow.
        app.tap("navigation_tab_feed");

        assertEquals("Unable to connect !", app.toast());
        assertEquals(0, posts(app).getCount());
        assertNotNull(app.find("tryAgain"));

        server = backend.BackendServer.start(8766);
        // The restarted backend knows no users, so the login is repeated there before the retry.
        signInAtBackend("919876543210");
        app.tap("tryAgain");

        assertEquals(8, posts(app).getCount());
        assertNull(app.find("tryAgain"));

        server.stall("getFeed");
        app.tap("navigation_tab_more");
        app.tap("navigation_tab_feed");
        assertTrue(app.until(() -> app.find("tryAgain") != null));
    }

    /** The restarted backend forgets its users: the user signs in there again (the login the app made before). */
    static void signInAtBackend(String digits) throws Exception {
        // setDoOutput turns the request into a POST whose form body carries the token for these
        // digits.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8766/api/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("token=idtoken-" + digits).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }
}
