package com.brinorel.mdeivy.wsrbe.facebook

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.ArrayList

/**
 * Reports a completed invite: POST /platform/facebook/invite. The reply's data is an array of
 * ints, the num of each invite reward now granted; the listener gets it as MutableList<Int>
 * (empty when data is missing).
 */
class FacebookOninviteHttp(aActivity: QWActivity) : KHBaseHttp() {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/facebook/invite")
    }

    /**
     * Sends the common fields plus to, the recipient ids joined by ",", empty when unknown.
     */
    fun request(aUserId: String, aUserName: String?, aGameUser: TQGameUser, aTo: List<String>) {
        val params = facebookRequestParams(aUserId, aUserName, aGameUser)
        params["to"] = aTo.joinToString(",")
        super.request(params)
    }

    @Throws(JSONException::class)
    override fun onParseJson(aRet: Int, aObj: Any?) {
        val result: MutableList<Int> = ArrayList()
        if (aObj != null && JSONObject.NULL != aObj) {
            val data = aObj as? JSONArray ?: throw JSONException("invite data is not an array")
            for (i in 0 until data.length()) {
                result.add(data.getInt(i))
            }
        }
        getEventLister()?.onRequestFinish(aRet, result)
    }
}
