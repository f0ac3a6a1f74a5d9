// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (a sign-in service:
// plain stand-in). The account and the access the user allowed are kept in this app's private
// preferences file "com.google.android.gms.signin", written by the sign-in screen stand-in
// (internal.SignInHubActivity); nothing reaches Google.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.fitness.FitnessOptions;

import java.util.HashSet;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /** The account signed in on this device, or null when nobody has signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SignInHubActivity.PREFERENCES, Context.MODE_PRIVATE);
        String email = preferences.getString(SignInHubActivity.KEY_EMAIL, null);
        if (email == null)
            return null;
        return new GoogleSignInAccount(email, new HashSet<>(preferences.getStringSet(SignInHubActivity.KEY_SCOPES, new HashSet<String>())));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return account != null && account.grantedScopes.containsAll(options.getScopes());
    }

    /** Opens the sign-in and consent screen; the result comes back to onActivityResult under requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
        Intent intent = new Intent(activity, SignInHubActivity.class);
        intent.putExtra(SignInHubActivity.KEY_EMAIL, account == null ? null : account.getEmail());
        intent.putStringArrayListExtra(SignInHubActivity.KEY_SCOPES, options.getScopes());
        activity.startActivityForResult(intent, requestCode);
    }
}
