// Stand-in for the AIHelp SDK's AIHelpSupport (net.aihelp.init), a support service: init keeps the
// app key, domain and app id and answers OnAIHelpInitializedCallback on the main looper (set
// before or after init); show opens a plain screen (net.aihelp.ui.SupportScreenActivity) naming
// the entrance asked for and the user from updateUserInfo, and records that entrance
// (getLastShownEntrance).
package net.aihelp.init;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.ui.SupportScreenActivity;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;

/**
 * Nothing here reaches a server: init succeeds when its four values are non-empty and answers
 * later on the main looper, and show opens a text screen only once that answer was a success. The
 * real SDK loads its own FAQ and conversation pages.
 */
public final class AIHelpSupport {

    private static final String TAG = "AIHelpStandIn";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean logging;
    private static Context context;
    private static String appKey;
    private static String domain;
    private static String appId;
    private static UserConfig user;
    private static OnAIHelpInitializedCallback callback;
    /** Set when init's answer has been given. */
    private static boolean answered;
    private static boolean ready;
    private static String initMessage;
    private static String lastShownEntrance;

    private AIHelpSupport() {
    }

    public static synchronized void enableLogging(boolean enable) {
        logging = enable;
    }

    public static synchronized void init(Context ctx, String key, String domainName, String id) {
        context = ctx == null ? null : (ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
        appKey = key;
        domain = domainName;
        appId = id;
        answered = false;
        final boolean ok = context != null && !isEmpty(appKey) && !isEmpty(domain) && !isEmpty(appId);
        final String message = ok ? "AIHelp initialized for app " + appId + " at " + domain
                : "AIHelp needs a context, an app key, a domain and an app id";
        MAIN.post(() -> {
            OnAIHelpInitializedCallback current;
            synchronized (AIHelpSupport.class) {
                answered = true;
                ready = ok;
                initMessage = message;
                current = callback;
                if (logging) Log.d(TAG, message);
            }
            if (current != null) current.onAIHelpInitialized(ok, message);
        });
    }

    public static void setOnAIHelpInitializedCallback(final OnAIHelpInitializedCallback cb) {
        final boolean ok;
        final String message;
        synchronized (AIHelpSupport.class) {
            callback = cb;
            if (!answered || cb == null) return;
            ok = ready;
            message = initMessage;
        }
        MAIN.post(() -> cb.onAIHelpInitialized(ok, message));
    }

    public static synchronized void updateUserInfo(UserConfig config) {
        user = config;
    }

    public static void show(ApiConfig config) {
        show(config.getEntranceId(), config.getWelcomeMessage());
    }

    public static void show(String entranceId) {
        show(entranceId, null);
    }

    private static void show(String entranceId, String welcomeMessage) {
        Context ctx;
        UserConfig u;
        synchronized (AIHelpSupport.class) {
            if (!ready) {
                if (logging) Log.d(TAG, "Not initialized; entrance " + entranceId + " not shown");
                return;
            }
            lastShownEntrance = entranceId;
            ctx = context;
            u = user;
        }
        Intent intent = new Intent(ctx, SupportScreenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SupportScreenActivity.EXTRA_ENTRANCE, entranceId)
                .putExtra(SupportScreenActivity.EXTRA_WELCOME, welcomeMessage);
        if (u != null) {
            intent.putExtra(SupportScreenActivity.EXTRA_USER_ID, u.getUserId())
                    .putExtra(SupportScreenActivity.EXTRA_USER_NAME, u.getUserName())
                    .putExtra(SupportScreenActivity.EXTRA_SERVER_ID, u.getServerId());
        }
        ctx.startActivity(intent);
    }

    /** The entrance id of the last screen shown, or null. */
    public static synchronized String getLastShownEntrance() {
        return lastShownEntrance;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
