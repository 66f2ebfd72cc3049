/*
 * Declares the callbacks that report the end of SDK initialization, either success with the
 * platform or failure with an error.
 */
package com.brinorel.mdeivy.wsrbe

interface QKInitCallBack {
    fun initSuccess(platform: WSRBEU?)
    fun initFailure(error: ZRError?)
}
