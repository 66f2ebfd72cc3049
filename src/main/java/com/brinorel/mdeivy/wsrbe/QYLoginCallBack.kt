package com.brinorel.mdeivy.wsrbe

/**
 * Summary: Game login delegate
 * Description:
 * 包含有关登录的回调接口
 * 当SDK登录时，会通过该回调接口通知登录状态。
 */
interface QYLoginCallBack {

    /**
     * Login success
     * @param aUser Verification information
     */
    fun loginSuccess(aUser: LTUser)

    /**
     * Login cancelled

     */
    fun loginCancelled()

    /**
     * Login failure
     * @param aError
     */
    fun loginFailure(aError: ZRError?)
}
