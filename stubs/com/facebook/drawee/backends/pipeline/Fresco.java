// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco. The real library cannot run
// here (its image pipeline is native Android code), and the app only initialises it, so this
// does nothing.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    private Fresco() {
    }

    public static void initialize(Context context) {
    }
}
