// Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener (com.appsflyer): gets the
// attribution service's conversion and app-open results.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
