// Stand-in for ExoPlayer 2.6.1's com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory:
// the HTTP data source factory given to ExtractorMediaSource.Factory; nothing is fetched.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
