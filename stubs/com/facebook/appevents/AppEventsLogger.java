// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), an app-events service:
// it records the applications activated and the purchases logged, which a test reads back through
// getActivatedApps and getLoggedPurchases.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class AppEventsLogger {

    public static final class LoggedPurchase {
        public final Context context;
        public final BigDecimal amount;
        public final Currency currency;

        LoggedPurchase(Context context, BigDecimal amount, Currency currency) {
            this.context = context;
            this.amount = amount;
            this.currency = currency;
        }
    }

    private static final List<Application> ACTIVATED = new ArrayList<>();
    private static final List<LoggedPurchase> PURCHASES = new ArrayList<>();

    private final Context context;

    private AppEventsLogger(Context context) {
        this.context = context;
    }

    public static void activateApp(Application application) {
        synchronized (ACTIVATED) {
            ACTIVATED.add(application);
        }
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        if (purchaseAmount == null || currency == null) throw new IllegalArgumentException("Amount and currency are required.");
        synchronized (PURCHASES) {
            PURCHASES.add(new LoggedPurchase(context, purchaseAmount, currency));
        }
    }

    public static List<Application> getActivatedApps() {
        synchronized (ACTIVATED) {
            return new ArrayList<>(ACTIVATED);
        }
    }

    public static List<LoggedPurchase> getLoggedPurchases() {
        synchronized (PURCHASES) {
            return new ArrayList<>(PURCHASES);
        }
    }
}
