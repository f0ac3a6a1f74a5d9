// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.Timeline: the type of an
// EventListener argument. The player stand-in reports no timeline.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
