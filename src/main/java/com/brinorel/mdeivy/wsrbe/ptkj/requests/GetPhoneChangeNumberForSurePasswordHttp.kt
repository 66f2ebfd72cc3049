package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Second step of changing the bound phone: sends a verification code to the new phone number.
 * POST /platform/phone/new/sendNewPhoneCode; the reply's data is not read.
 */
class GetPhoneChangeNumberForSurePasswordHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/sendNewPhoneCode")
    }

    fun request(aAccount: String, aPhoneNumber: String, aAreaCode: String) {
        val params = accountParams(aAccount).phone(aPhoneNumber, aAreaCode)
        super.request(params)
    }
}
