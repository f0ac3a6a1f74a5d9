// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.IdpResponse: the response of the sign-in
// screen stand-in (PhoneSignInActivity), read from its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private IdpResponse() {
    }

    /** The response in a sign-in result intent, or null when there is none (e.g. cancelled). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(PhoneSignInActivity.EXTRA_IDP_RESPONSE))
            return null;
        return new IdpResponse();
    }
}
