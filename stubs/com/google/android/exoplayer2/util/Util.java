// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.util.Util: the device's API level.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
