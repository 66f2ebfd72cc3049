// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer), an attribution service: init
// keeps the dev key and conversion listener, start marks it started and reports the install as
// organic (no campaign here) to the listener on the main looper, and logEvent records each event,
// which a test reads back through getLoggedEvents.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {

    public static final class LoggedEvent {
        public final Context context;
        public final String name;
        /** A copy of the values given, or null. */
        public final Map<String, Object> values;

        LoggedEvent(Context context, String name, Map<String, Object> values) {
            this.context = context;
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<LoggedEvent> events = new ArrayList<>();
    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile boolean started;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        String key = devKey;
        if (key == null || key.isEmpty() || started) return;
        started = true;
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            final Map<String, Object> conversion = new HashMap<>();
            conversion.put("af_status", "Organic");
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataSuccess(conversion));
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        synchronized (events) {
            events.add(new LoggedEvent(context, eventName, eventValues == null ? null : new HashMap<>(eventValues)));
        }
    }

    public String getDevKey() {
        return devKey;
    }

    public boolean isStarted() {
        return started;
    }

    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
