package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Checks the code sent by GetPhoneCheckNumberForFindPasswordHttp; on success the server lets
 * RestPasswordHttp set a new password for aAccount.
 * POST /platform/phone/new/checkFindPasswordPhoneCode; the reply's data is not read.
 */
class CheckPhoneCheckNumberForFindPasswordHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/checkFindPasswordPhoneCode")
    }

    fun request(aAccount: String, aPhoneNumber: String, aAreaCode: String, aCode: String) {
        val params = accountParams(aAccount).phone(aPhoneNumber, aAreaCode)
        params["code"] = aCode
        super.request(params)
    }
}
