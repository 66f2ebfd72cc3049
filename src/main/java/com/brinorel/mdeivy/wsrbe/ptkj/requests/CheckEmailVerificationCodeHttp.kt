package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Checks the code sent by GetEmailVerificationCodeHttp; on success the server lets RestPasswordHttp
 * set a new password for aAccount.
 * POST /platform/phone/new/checkFindPasswordEmailCode; the reply's data is not read.
 */
class CheckEmailVerificationCodeHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/checkFindPasswordEmailCode")
    }

    fun request(aAccount: String, aCode: String) {
        val params = accountParams(aAccount)
        params["code"] = aCode
        super.request(params)
    }
}
