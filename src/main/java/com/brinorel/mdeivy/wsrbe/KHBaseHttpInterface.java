package com.brinorel.mdeivy.wsrbe;

/**
 * Outcome of a KHBaseHttp request: onRequestFinish(0, data) on success, onRequestError for every
 * failure.
 */
public interface KHBaseHttpInterface {
    void onRequestFinish(int aRet, Object aObj);

    void onRequestError(ZRError aError);
}
