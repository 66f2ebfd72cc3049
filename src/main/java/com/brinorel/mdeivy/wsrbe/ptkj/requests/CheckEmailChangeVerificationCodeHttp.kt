package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Checks the code sent by GetEmailChangeVerificationCodeHttp; the same code then goes with
 * ChangeEmailHttp.
 * POST /platform/phone/new/checkOldEmailCode; the reply's data is not read.
 */
class CheckEmailChangeVerificationCodeHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/checkOldEmailCode")
    }

    fun request(aAccount: String, aEmail: String, aCode: String) {
        val params = accountParams(aAccount)
        params["email"] = aEmail
        params["code"] = aCode
        super.request(params)
    }
}
