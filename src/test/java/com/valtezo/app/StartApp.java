/*
 * Lets a person drive the app by typed commands. main starts the backend on port 8766, runs start
 * as a JUnit test, prints any failure traces, stops the server and exits with the failure count as
 * its status. start launches Navigation with a set location and prints the first screen. It then
 * reads standard input one line at a time until end of input or "quit". After each command it
 * settles the app, reports intents that left the app and prints the screen; the loop ends when no
 * screen is left.
 */
package com.valtezo.app;

import android.content.Intent;
import android.os.Environment;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the backend stand-in, then the app under Robolectric from its launcher on a
 * phone in Pune (the backend stand-in's city), prints the screen that opened with its texts, and takes a person's
 * commands from standard input (COMMANDS).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String COMMANDS = "type ID-OR-HINT = [TEXT] | photo PATH | tap ID-OR-TEXT [N] | swipe up|down|left|right [ID] | allow | deny"
            + " | wait SECONDS | back | relaunch | push KEY=VALUE ... | push-token ID | notification | show | quit";

    public static void main(String[] args) throws Exception {
        backend.BackendServer server = backend.BackendServer.start(8766);
        // Running through JUnitCore lets RobolectricTestRunner build the Android environment that
        // start needs.
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        server.stop();
        System.exit(result.getFailureCount());
    }

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver().locate(18.5204, 73.8567, "Pune").launch(Navigation.class, null);
        System.out.print(app.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("commands: " + COMMANDS);
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // w splits on single spaces and rest is everything after the first word: "tap Log in
            // 2" gives w = [tap, Log, in, 2] and rest = "Log in 2".
            String[] w = line.trim().split(" ");
            String rest = line.trim().substring(w[0].length()).trim();
            try {
                // The added space lets an empty text match: for rest "name =", eq is 4 and
                // Math.min(7, 6) gives substring(6), the empty string.
                if (w[0].equals("type") && (rest + " ").contains(" = ")) {
                    int eq = (rest + " ").indexOf(" = ");
                    app.type(rest.substring(0, eq), rest.substring(Math.min(eq + 3, rest.length())));
                }
                else if (w[0].equals("photo") && w.length > 1) {
                    // The photo is copied into the public Pictures folder, where the tests also
                    // place the file the picker selects, and a file with the same name is
                    // replaced.
                    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    pictures.mkdirs();
                    Path photo = Paths.get(rest);
                    Files.copy(photo, pictures.toPath().resolve(photo.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
                else if (w[0].equals("tap") && w.length > 2 && app.find(rest) == null && w[w.length - 1].matches("\\d+"))
                    app.tap(rest.substring(0, rest.lastIndexOf(' ')), Integer.parseInt(w[w.length - 1]));
                else if (w[0].equals("tap") && w.length > 1) app.tap(rest);
                else if (w[0].equals("swipe") && w.length > 1) app.swipe(w[1], w.length > 2 ? w[2] : null);
                else if (w[0].equals("allow") || w[0].equals("deny")) app.answerPermissions(w[0].equals("allow"));
                else if (w[0].equals("wait") && w.length > 1) app.passTime(Double.parseDouble(w[1]));
                else if (w[0].equals("back")) app.back();
                else if (w[0].equals("relaunch")) app.launch(Navigation.class, null);
                else if (w[0].equals("push-token") && w.length > 1)
                    app.deliverPush(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", w[1]));
                else if (w[0].equals("push") && w.length > 1) {
                    Intent message = new Intent();
                    // The split happens only before a word followed by "=", so values may contain
                    // spaces: "push title=Hi there type=1" gives title = "Hi there" and type =
                    // "1".
                    for (String pair : rest.split(" (?=[\\w-]+=)")) message.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    app.deliverPush(message);
                }
                else if (w[0].equals("notification")) app.openNotification();
                else if (!w[0].equals("show")) { System.out.println("? " + COMMANDS); continue; }
                app.settle();
                while (!app.outside.isEmpty()) System.out.println("(opens outside the app: " + app.outside.remove(0) + ")");
                // No screen on top means every activity has finished, so the session ends.
                if (app.top() == null) break;
                System.out.print(app.screen());
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }
}
