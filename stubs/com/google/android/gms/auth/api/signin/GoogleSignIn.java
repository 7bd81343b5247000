// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms:play-services-auth): starts signed out; only a
// test's own setSignedInAccount call signs an account in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount account = null;

    private GoogleSignIn() {
    }

    /** Stand-in only: a test signs an account in (null signs out). */
    public static void setSignedInAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (account == null) return Tasks.forException(new Exception("Google Sign-In is not available"));
        return Tasks.forResult(account);
    }
}
