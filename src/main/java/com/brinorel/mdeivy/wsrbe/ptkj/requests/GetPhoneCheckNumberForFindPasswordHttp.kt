package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Asks the server to send a verification code by SMS to the phone number bound to aAccount, to
 * reset its password.
 * POST /platform/phone/new/sendFindPasswordPhoneCode; the reply's data is not read.
 */
class GetPhoneCheckNumberForFindPasswordHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/sendFindPasswordPhoneCode")
    }

    fun request(aAccount: String, aPhoneNumber: String, aAreaCode: String) {
        val params = accountParams(aAccount).phone(aPhoneNumber, aAreaCode)
        super.request(params)
    }
}
