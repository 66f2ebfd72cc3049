package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * First step of changing the bound email: sends a verification code to the email now bound to
 * aAccount.
 * POST /platform/phone/new/sendOldEmailCode; the reply's data is not read.
 */
class GetEmailChangeVerificationCodeHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/sendOldEmailCode")
    }

    fun request(aAccount: String, aEmail: String) {
        val params = accountParams(aAccount)
        params["email"] = aEmail
        super.request(params)
    }
}
