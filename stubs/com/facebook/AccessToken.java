// Stand-in for the Facebook SDK's AccessToken (com.facebook), a sign-in service's token: the
// token, user id and expiry a local login made. The current token is kept in memory and, once
// FacebookSdk.sdkInitialize has given a context, in the app's SharedPreferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class AccessToken {

    private static final String PREFS = "com.facebook.local_access_token";

    private static AccessToken current;
    private static boolean loaded;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        if (!loaded && context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            String userId = prefs.getString("userId", null);
            if (current == null && token != null && userId != null) {
                current = new AccessToken(token, userId, new Date(prefs.getLong("expires", 0)));
            }
            loaded = true;
        }
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
            if (accessToken != null) {
                editor.putString("token", accessToken.token)
                        .putString("userId", accessToken.userId)
                        .putLong("expires", accessToken.expires.getTime());
            }
            editor.apply();
            loaded = true;
        }
    }
}
