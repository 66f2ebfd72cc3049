package com.brinorel.mdeivy.wsrbe.facebook

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import org.json.JSONException
import org.json.JSONObject

/**
 * Claims the like reward: POST /platform/facebook/like. The reply's data is "1" (account not
 * bound), "2" (reward granted) or "3" (already granted); the listener gets it as a String.
 */
class FacebookOnlikeHttp(aActivity: QWActivity) : KHBaseHttp() {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/facebook/like")
    }

    /**
     * Sends the common fields plus likeCount.
     */
    fun request(aUserId: String, aUserName: String?, aGameUser: TQGameUser, aLikeCount: Int) {
        val params = facebookRequestParams(aUserId, aUserName, aGameUser)
        params["likeCount"] = aLikeCount.toString()
        super.request(params)
    }

    /**
     * A number is taken as its text, so 2 and "2" mean the same.
     */
    @Throws(JSONException::class)
    override fun onParseJson(aRet: Int, aObj: Any?) {
        if (aObj == null || JSONObject.NULL == aObj) {
            throw JSONException("like result missing")
        }
        getEventLister()?.onRequestFinish(aRet, aObj.toString())
    }
}
