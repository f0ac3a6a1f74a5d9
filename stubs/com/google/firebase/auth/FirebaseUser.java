// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: a user signed in by phone
// number. Contract with the backend stand-in: uid = "uid-<digits>", ID token = "idtoken-<digits>",
// where <digits> are the digits of the phone number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String digits;

    FirebaseUser(String digits) {
        this.digits = digits;
    }

    public String getUid() {
        return "uid-" + digits;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("idtoken-" + digits));
    }
}
