// Stand-in for the AppsFlyer SDK's AFInAppEventType (com.appsflyer): in-app event names.
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";

    private AFInAppEventType() {
    }
}
