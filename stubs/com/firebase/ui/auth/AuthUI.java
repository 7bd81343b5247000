// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth): the sign-in intent it builds reaches no
// sign-in screen, so a user is signed in only by a test's own FirebaseAuth.updateCurrentUser call.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {
    private static final AuthUI instance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static final class GoogleBuilder {
            /**
             * Needs no web client ID here; FirebaseUI's GoogleBuilder fails when the
             * default_web_client_id string resource is absent.
             */
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<IdpConfig>();
        private int logo = -1;
        private int theme = 0;
        private String tosUrl = null;
        private String privacyPolicyUrl = null;

        private SignInIntentBuilder() {
        }

        /**
         * A provider listed twice is kept, where FirebaseUI throws IllegalArgumentException.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            ArrayList<String> ids = new ArrayList<String>();
            for (IdpConfig config : providers) ids.add(config.getProviderId());
            return new Intent("com.firebase.ui.auth.SIGN_IN")
                    .putStringArrayListExtra("providers", ids)
                    .putExtra("logo", logo)
                    .putExtra("theme", theme)
                    .putExtra("tosUrl", tosUrl)
                    .putExtra("privacyPolicyUrl", privacyPolicyUrl);
        }
    }
}
