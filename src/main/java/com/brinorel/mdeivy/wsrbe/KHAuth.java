package com.brinorel.mdeivy.wsrbe;

import java.util.Map;

/**
 * A third-party sign-in (Facebook, Google). Results go to the KHAuthListener that is set.
 * Argument keys: arg.activity, arg.fragment.activity, arg.context, arg.permissions.
 */
public interface KHAuth {
    enum SIZE {
        SMALL,
        MIDDLE,
        LARGE
    }

    String authId();

    String authName();

    String authVersion();

    /**
     * Name of the icon image for aSize.
     */
    String authIcon(SIZE aSize);

    boolean authInit(Map<String, Object> aArgs);

    boolean authInited();

    void authDestroy();

    KHAuthListener getAuthListener();

    void setAuthListener(KHAuthListener aListener);

    void authLogin(Map<String, Object> aArgs);

    void authLogout();

    boolean authLogined();

    String authUserId();

    String authUserToken();

    String authUserEmail();
}
