// Stand-in for FirebaseUI Auth's IdpResponse (com.firebaseui:firebase-ui-auth): the stand-in sign-in screen never
// runs, so no result intent carries a response.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final Exception error;

    private IdpResponse(Exception error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }

    public Exception getError() {
        return error;
    }
}
