package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Checks the code sent by GetPhoneChangeNumberForSurePasswordHttp and, on success, binds the new
 * phone number to aAccount in place of the old one.
 * POST /platform/phone/new/changePhone; the reply's data is not read.
 */
class CheckPhoneChangeNumberForSurePasswordHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/changePhone")
    }

    fun request(aAccount: String, aPhoneNumber: String, aAreaCode: String, aCode: String) {
        val params = accountParams(aAccount).phone(aPhoneNumber, aAreaCode)
        params["code"] = aCode
        super.request(params)
    }
}
