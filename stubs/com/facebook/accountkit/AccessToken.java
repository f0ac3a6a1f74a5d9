// Stand-in for Facebook AccountKit's com.facebook.accountkit.AccessToken (AccountKit was shut
// down in 2020): the token of an AccountKit sign-in. Nothing here issues one.
package com.facebook.accountkit;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
