// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms:play-services-auth).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;

    /** Stand-in only: an account for a test to sign in. */
    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }
}
