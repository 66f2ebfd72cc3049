package com.brinorel.mdeivy.wsrbe

/**
 * Logout callbacks. Success receives a user String, not an LTUser.
 */
interface TBLogoutCallBack {

    /**
     * Logout success
     * @param aUser
     */
    fun logoutSuccess(aUser: String)

    /**
     * Logout failure
     * @param aError
     */
    fun logoutFailure(aError: ZRError?)
}
