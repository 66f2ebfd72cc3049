// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): keeps the application id and name
// it is given and the application context from sdkInitialize.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile String applicationId;
    private static volatile String applicationName;
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
