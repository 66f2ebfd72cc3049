package com.brinorel.mdeivy.wsrbe.facebook

import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

/**
 * Fields every Facebook activity request sends: app, userId, username (left out when null),
 * gameUserId, serverId, locale, extra, gameSuffix (empty when not configured). app is left out
 * when mosdk_morlia_app_id is not configured.
 */
internal fun facebookRequestParams(aUserId: String, aUserName: String?, aGameUser: TQGameUser): HashMap<String, String> {
    val wsrbeu = WSRBEU.shared()
    val params = HashMap<String, String>()
    val appId = wsrbeu.getValue("mosdk_morlia_app_id")
    if (appId != null) {
        params["app"] = appId
    }
    params["userId"] = aUserId
    if (aUserName != null) {
        params["username"] = aUserName
    }
    params["gameUserId"] = aGameUser.roleId
    params["serverId"] = aGameUser.serverId
    params["locale"] = aGameUser.locale
    params["extra"] = aGameUser.extra
    params["gameSuffix"] = wsrbeu.getValue("mosdk_morlia_app_suffix") ?: ""
    return params
}

/**
 * Reads the Facebook activities of a user: POST /platform/facebook/activity. The reply's data is
 * an object keyed by activity type ("1" like, "2" share, "3" invite), each a FacebookActivityData;
 * the listener gets it as HashMap<String, FacebookActivityData>.
 */
class FacebookActivityHttp(aActivity: QWActivity) : KHBaseHttp() {
    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/facebook/activity")
    }

    fun request(aUserId: String, aUserName: String?, aGameUser: TQGameUser) {
        super.request(facebookRequestParams(aUserId, aUserName, aGameUser))
    }

    /**
     * Entry "1" is required, since SnsViewForm reads it at once; without it the reply counts as a
     * data error.
     */
    @Throws(JSONException::class)
    override fun onParseJson(aRet: Int, aObj: Any?) {
        val data = aObj as? JSONObject ?: throw JSONException("activity data is not an object")
        val result = HashMap<String, FacebookActivityData>()
        val keys = data.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = data.optJSONObject(key) ?: continue
            result[key] = FacebookActivityData(item)
        }
        if (!result.containsKey("1")) {
            throw JSONException("like activity missing")
        }
        getEventLister()?.onRequestFinish(aRet, result)
    }
}
