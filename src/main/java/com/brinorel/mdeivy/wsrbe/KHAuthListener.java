/*
 * Each callback receives the KHAuth that reported it; only the two failure callbacks also carry a
 * ZRError.
 */
package com.brinorel.mdeivy.wsrbe;

/**
 * Outcomes of KHAuth login and logout.
 */
public interface KHAuthListener {
    void authLoginSuccess(KHAuth aAuth);

    void authLoginFailure(KHAuth aAuth, ZRError aError);

    void authLoginCancelled(KHAuth aAuth);

    void authLogoutSuccess(KHAuth aAuth);

    void authLogoutFailure(KHAuth aAuth, ZRError aError);
}
