package com.brinorel.mdeivy.wsrbe.facebook

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

/**
 * Reports a completed share: POST /platform/facebook/share. The reply's data is not read; the
 * listener gets it as it came.
 */
class FacebookOnshareHttp(aActivity: QWActivity) : KHBaseHttp() {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/facebook/share")
    }

    fun request(aUserId: String, aUserName: String?, aGameUser: TQGameUser) {
        super.request(facebookRequestParams(aUserId, aUserName, aGameUser))
    }
}
