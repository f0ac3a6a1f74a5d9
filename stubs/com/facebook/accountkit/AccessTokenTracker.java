// Stand-in for Facebook AccountKit's com.facebook.accountkit.AccessTokenTracker: reports changes
// of the current AccountKit access token while tracking. Since nothing here signs in with
// AccountKit, the token never changes and onCurrentAccessTokenChanged is never called.
package com.facebook.accountkit;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }
}
