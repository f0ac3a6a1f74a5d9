// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: the signed-in user of this
// process (kept in memory). The phone sign-in screen stand-in (com.firebase.ui.auth
// .PhoneSignInActivity) signs users in through signInWithPhoneNumber, which the real class does
// not have (it signs in with a verified PhoneAuthCredential instead).
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stand-in only: signs in the phone number, replacing any current user. */
    public FirebaseUser signInWithPhoneNumber(String phoneNumber) {
        currentUser = new FirebaseUser(phoneNumber.replaceAll("[^0-9]", ""));
        return currentUser;
    }
}
