// Stand-in for Facebook AccountKit's com.facebook.accountkit.AccountKitLoginResult: the result
// an AccountKit sign-in screen returns (extra "account_kit_log_in_result"). Nothing here launches AccountKit.
package com.facebook.accountkit;

import android.os.Parcelable;

public interface AccountKitLoginResult extends Parcelable {

    AccessToken getAccessToken();

    AccountKitError getError();

    boolean wasCancelled();
}
