/*
 * Sends reward-claim requests to the "/platform/activity/commonacitvity" path on the host and port
 * from WSRBEU.shared(). Each of the two request overloads builds a string parameter map and passes
 * it to KHBaseHttp.request. Responses come back through onParseJson, which either shows a server
 * error message or forwards success to the event listener.
 */
package com.brinorel.mdeivy.wsrbe.activitymode

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import org.json.JSONException

class ActivityRewardHttp (aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    private val activity: QWActivity = aActivity
    init {
        // super.init runs in the constructor, so the endpoint is fixed before either request
        // overload can be called.
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/activity/commonacitvity")
    }
    /**
     * 奖励领取接口
     * @param aUserId
     * @param aUsername
     * @param mGameUser
     */
    fun request(aUserId:String, aUsername:String?, mGameUser:TQGameUser) {
        var params = HashMap<String, String>()
        params.put("userId", aUserId!!)
        if(aUsername != null) {
            params.put("username", aUsername!!)
        }
        params.put("gameUserId", mGameUser.roleId)
        params.put("serverId", mGameUser.serverId)
        params.put("locale",mGameUser.locale)
        params.put("extra",mGameUser.extra)
        // A missing suffix is sent as an empty gameSuffix rather than left out.
        var gameSuffix = WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        if(gameSuffix == null) {
            gameSuffix = ""
        }
        params.put("gameSuffix",gameSuffix)
        super.request(params)
    }

    /**
     * 奖励领取接口
     * @param activityId
     * @param packagename
     * @param userId
     */
    fun request(moAppID:String, activityId:String?, packagename:String?,
                userId:String, gameRole:String?,gameserver:String?) {
        var params = HashMap<String, String>()
        params.put("app", moAppID!!)
        // Null optional arguments are left out of the map entirely instead of being sent as empty
        // values.
        if(activityId != null) {
            params.put("activityId", activityId!!)
        }
        params.put("userId", userId!!)
        if(gameRole != null) {
            params.put("gameUserId", gameRole!!)
        }
        if(gameserver != null) {
            params.put("serverId", gameserver!!)
        }

        super.request(params)
    }


    @Throws(JSONException::class)
    override fun onParseJson(aRet: Int, aObj: Any?) {
        // Only two outcomes are handled. A server error shows a message for the response's "code"
        // and skips the listener, and 0 notifies the listener; any other code is dropped without
        // effect.
        if (ZRError.MOERROR_SERVER_RET_ERROR == aRet) {
            var datas = (aObj as HashMap<*, *>)
            val retCode = datas.get("code") as Int
            HWUtil.errorMessageBSWithCode(activity, retCode)
        } else if (aRet == 0) {
            if (getEventLister() != null){
                getEventLister()!!.onRequestFinish(aRet, aObj)
            }
        }
    }
}
