/*
 * Launches the entry screen against a test backend that is started on port 8766 before each test
 * and stopped after it. It checks which screen comes up: Login when nobody has signed in, and the
 * main Navigation screen once another driver has signed in, so sign-in state outlives the driver
 * that made it.
 */
package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    backend.BackendServer server;

    @Before
    public void startBackend() throws Exception { server = backend.BackendServer.start(8766); }

    @After
    public void stopBackend() { server.stop(); }

    @Test
    public void launcherOpensLoginWhenNobodyIsSignedIn() {
        AppDriver app = new AppDriver().launch(Navigation.class, null);

        assertEquals(AppController.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals(Login.class, app.top().getClass());
        assertNotNull(app.find("login"));
    }

    @Test
    public void secondLaunchAfterSignInOpensMainScreen() {
        // Signs in with a throwaway driver so that the separate launch below must find the stored
        // sign-in.
        new AppDriver().signIn("98765 43210", "Asha");

        AppDriver app = new AppDriver().launch(Navigation.class, null);
        assertEquals(Navigation.class, app.top().getClass());
        assertNotNull(app.find("navigation_tab_training"));
    }
}
