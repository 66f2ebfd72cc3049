package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Binds aNewEmail to aAccount in place of the old email. aCode is the code that
 * CheckEmailChangeVerificationCodeHttp accepted.
 * POST /platform/phone/new/changeEmail; the reply's data is not read.
 */
class ChangeEmailHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/changeEmail")
    }

    fun request(aAccount: String?, aNewEmail: String, aCode: String) {
        val params = accountParams(aAccount)
        params["email"] = aNewEmail
        params["code"] = aCode
        super.request(params)
    }
}
