// Stand-in for Play services auth's GoogleAuthUtil (com.google.android.gms:play-services-auth-base), used by
// GoogleAccountCredential: there are no Google tokens here, except a placeholder for an account a test has signed in
// (GoogleSignIn.setSignedInAccount), for a test's own Drive server.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getEmail()))
            throw new GoogleAuthException("Google sign-in is not available");
        return "stand-in-token";
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
