package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Asks the server to send a verification code to the email bound to aAccount, to reset its
 * password.
 * POST /platform/phone/new/sendFindPasswordEmailCode; the reply's data is not read.
 */
class GetEmailVerificationCodeHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/sendFindPasswordEmailCode")
    }

    fun request(aAccount: String, aEmail: String) {
        val params = accountParams(aAccount)
        params["email"] = aEmail
        super.request(params)
    }
}
