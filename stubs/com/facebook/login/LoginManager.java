// Stand-in for the Facebook SDK's LoginManager (com.facebook.login), a local sign-in service.
// logInWithReadPermissions starts LocalLoginActivity for result (request code 0xFACE); the result
// comes back through CallbackManager.onActivityResult: RESULT_OK logs in as the device's local
// user (a random id kept in the app's SharedPreferences) with a fresh token valid 60 days, any
// other result code cancels, and a test in this package may set {@link #nextError} to make it fail.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginStatusCallback;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

public final class LoginManager {

    static final int LOGIN_REQUEST_CODE = 0xFACE;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final String PREFS = "com.facebook.local_login";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final LoginManager INSTANCE = new LoginManager();

    /** Test hook: when set, the next login result fails with it; used once. Main code never sets it. */
    static volatile FacebookException nextError;

    /** Context of the login started and not yet answered. */
    private Context pendingContext;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> onLoginResult(resultCode, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (permissions == null || permissions.isEmpty()) throw new FacebookException("No permissions to ask for.");
        synchronized (this) {
            Context app = activity.getApplicationContext();
            pendingContext = app != null ? app : activity;
        }
        activity.startActivityForResult(new Intent(activity, LocalLoginActivity.class), LOGIN_REQUEST_CODE);
    }

    public void retrieveLoginStatus(Context context, final LoginStatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null && !token.isExpired()) {
                callback.onCompleted(token);
            } else {
                callback.onFailure();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onLoginResult(int resultCode, FacebookCallback<LoginResult> callback) {
        Context context;
        synchronized (this) {
            context = pendingContext;
            pendingContext = null;
        }
        // A result for no login started here is not this manager's.
        if (context == null) return false;
        FacebookException error = nextError;
        nextError = null;
        if (error != null) {
            callback.onError(error);
        } else if (resultCode == Activity.RESULT_OK) {
            String token = "local" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            AccessToken accessToken = new AccessToken(token, deviceUserId(context),
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }

    private static String deviceUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            StringBuilder s = new StringBuilder("1");
            for (int i = 0; i < 15; i++) s.append(RANDOM.nextInt(10));
            id = s.toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }
}
