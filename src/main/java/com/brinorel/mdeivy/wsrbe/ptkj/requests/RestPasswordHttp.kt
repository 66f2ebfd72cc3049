package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KHBaseHttp
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import org.json.JSONException
import org.json.JSONObject

/**
 * Sets a new password (its digest) for aAccount after a find-password code was accepted.
 * POST /platform/phone/new/resetPassword; the reply's data {uid, account, token} logs the account
 * in and reaches onRequestFinish as that JSONObject.
 */
class RestPasswordHttp(aActivity: QWActivity) : KHBaseHttp(), YQConstants {
    private val activity: QWActivity = aActivity

    init {
        val host = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        super.init(aActivity, host, port, "/platform/phone/new/resetPassword")
    }

    fun request(aAccount: String?, aPassword: String) {
        val params = accountParams(aAccount)
        params["password"] = aPassword
        super.request(params)
    }

    @Throws(JSONException::class)
    override fun onParseJson(aRet: Int, aObj: Any?) {
        // A reply without the three strings is a data error, reported like any other failure so
        // the form's button comes back.
        val data = aObj as? JSONObject
        if (data == null || data.optString("uid").isEmpty() || data.optString("account").isEmpty()
                || data.optString("token").isEmpty()) {
            getEventLister()?.onRequestError(ZRError(ZRError.MOERROR_DATA_ERROR,
                    HWUtil.getLocalizedString(activity, "mosdk_str_i_data_error")))
            return
        }
        getEventLister()?.onRequestFinish(aRet, data)
    }
}
