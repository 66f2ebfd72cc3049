package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Checks the code sent by GetPhoneChangeNumberForFindPasswordHttp; on success the server lets
 * aAccount bind a new phone number.
 * POST /platform/phone/new/checkOldPhoneCode; the reply's data is not read.
 */
class CheckPhoneChangeNumberForFindPasswordHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/checkOldPhoneCode")
    }

    fun request(aAccount: String, aPhoneNumber: String, aAreaCode: String, aCode: String) {
        val params = accountParams(aAccount).phone(aPhoneNumber, aAreaCode)
        params["code"] = aCode
        super.request(params)
    }
}
