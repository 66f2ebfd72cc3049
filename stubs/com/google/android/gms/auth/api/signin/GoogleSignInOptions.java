// Stand-in for Google Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin):
// which parts of the local account (id, e-mail) a sign-in returns.
package com.google.android.gms.auth.api.signin;

/**
 * Only id and e-mail can be requested; the real builder also takes profile, token and scopes.
 */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false);

    final boolean id;
    final boolean email;

    private GoogleSignInOptions(boolean id, boolean email) {
        this.id = id;
        this.email = email;
    }

    public static final class Builder {
        private boolean id;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            id = options.id;
            email = options.email;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(id, email);
        }
    }
}
