// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount (a sign-in
// service: plain stand-in): the Google account signed in on this device through the sign-in
// stand-in, with the access the user allowed it.
package com.google.android.gms.auth.api.signin;

import java.util.Set;

public class GoogleSignInAccount {

    private final String email;
    final Set<String> grantedScopes;

    GoogleSignInAccount(String email, Set<String> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }
}
