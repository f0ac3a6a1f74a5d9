package com.valtezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensLoginWhenNobodyIsSignedIn() {
        AppDriver app = new AppDriver().launch(Navigation.class, null);

        assertEquals(AppController.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals(Login.class, app.top().getClass());
        assertNotNull(app.find("login"));
    }
}
