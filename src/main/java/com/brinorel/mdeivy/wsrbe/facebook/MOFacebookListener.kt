package com.brinorel.mdeivy.wsrbe.facebook

import com.facebook.FacebookException

/**
 * Receives the outcome of Share.share and Share.invite. Share holds one listener, set through
 * setFacebookSnsListener; SnsViewForm registers itself.
 */
interface MOFacebookListener {
    fun onShareSuccess()
    fun onShareError()
    fun onShareCancel()

    /**
     * to lists the invited recipients; it is empty when the invite went through a share sheet,
     * which does not tell who received it.
     */
    fun onInviteSuccess(to: List<String>?)
    fun onInviteError(error: FacebookException?)
    fun onInviteCancel()
}
