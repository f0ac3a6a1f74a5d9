package com.valtezo.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the backend stand-in, then the app under Robolectric from its launcher, prints
 * the screen that opened with its texts, and takes a person's commands from standard input:
 * type ID-OR-HINT = TEXT | tap ID-OR-TEXT | back | relaunch | show | quit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        backend.BackendServer server = backend.BackendServer.start(8766);
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        server.stop();
        System.exit(result.getFailureCount());
    }

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver().launch(Navigation.class, null);
        System.out.print(app.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("commands: type ID-OR-HINT = TEXT | tap ID-OR-TEXT | back | relaunch | show | quit");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split(" ", 2);
            try {
                if (w[0].equals("type") && w.length == 2 && w[1].contains(" = ")) {
                    app.type(w[1].substring(0, w[1].indexOf(" = ")), w[1].substring(w[1].indexOf(" = ") + 3));
                }
                else if (w[0].equals("tap") && w.length > 1) app.tap(line.trim().substring(4));
                else if (w[0].equals("back")) app.back();
                else if (w[0].equals("relaunch")) app.launch(Navigation.class, null);
                else if (!w[0].equals("show")) { System.out.println("?"); continue; }
                app.settle();
                while (!app.outside.isEmpty()) System.out.println("(opens outside the app: " + app.outside.remove(0) + ")");
                if (app.top() == null) break;
                System.out.print(app.screen());
            } catch (RuntimeException | AssertionError e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }
}
