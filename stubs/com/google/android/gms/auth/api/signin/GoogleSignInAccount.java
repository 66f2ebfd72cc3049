// Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin):
// the device's local account. Its id is a random number kept in the app's SharedPreferences (the
// same until the app's data is cleared); each sign-in gets a fresh id token, and the e-mail is
// made from the id. Id and e-mail are given only when the sign-in options ask for them.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class GoogleSignInAccount {

    private static final String PREFS = "com.google.android.gms.local_sign_in";
    private static final String KEY_ID = "account_id";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private final String idToken;
    private final String email;

    private GoogleSignInAccount(String id, String idToken, String email) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
    }

    static GoogleSignInAccount fromDevice(Context context, GoogleSignInOptions options) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            StringBuilder s = new StringBuilder("1");
            for (int i = 0; i < 20; i++) s.append(RANDOM.nextInt(10));
            id = s.toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        String token = "local." + id + "." + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        return new GoogleSignInAccount(options.id ? id : null, token, options.email ? id + "@local.invalid" : null);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
