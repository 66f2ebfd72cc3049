/*
 * Sends a form-encoded POST on a background thread and delivers the parsed result back through a
 * Handler to a listener. init must run first: it stores the activity, host, port and URI and
 * creates mSlotHandler, which binds to the calling thread's Looper. request shows loading and runs
 * _request on a new thread, which fills a result map and returns a status code. That code and the
 * map travel in a Message to SlotHandler, which calls onRequestFinish on the handler's thread;
 * that method hides loading and calls either the listener's error callback or onParseJson.
 */
package com.brinorel.mdeivy.wsrbe

import android.os.Handler
import android.os.Message
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

open class KHBaseHttp {

    /**
     * Unpacks each Message on its Looper's thread: what is the status code from _request and obj
     * is the result map.
     */
    class SlotHandler(var mHttp: KHBaseHttp): Handler() {
        override fun handleMessage(aMsg: Message) {
            mHttp.onRequestFinish(aMsg.what, aMsg.obj)
        }
    }

    private var mActivity: QWActivity? = null
    private var mHost: String? = null
    private var mPort: Int = 0
    private var mUri: String? = null
    private var self: KHBaseHttp? = null
    private var eventLister: KHBaseHttpInterface? = null
    fun setEventLister(aListener: KHBaseHttpInterface?) { eventLister = aListener }
    fun getEventLister(): KHBaseHttpInterface? = eventLister
    @get:JvmName("getmSlotHandler")
    @set:JvmName("setmSlotHandler")
    var mSlotHandler: SlotHandler? = null

    /**
     * The handler returned here is not assigned to mSlotHandler, so request never uses it.
     */
    fun createSlotHandler(): SlotHandler { return  SlotHandler(this) }

    fun init(aActivity: QWActivity, aHost: String?, aPort: Int, aUri: String) {
        mActivity = aActivity
        mHost = aHost
        mPort = aPort
        mUri = aUri

        self = this
        mSlotHandler = SlotHandler(self!!)
    }

    fun request(params: Map<String, String>?) {
        mActivity!!.showLoading("")
        // Message.obtain(mSlotHandler) sets the message target, so sendToTarget hands it to that
        // handler's thread.
        object : Thread() {
            override fun run() {
                // Starts empty and stays empty when the network call fails, so onRequestFinish
                // then finds no code or message.
                val resMap: MutableMap<String?, Any?> = HashMap<String?, Any?>()
                val mainRet: Int = self!!._request(resMap, params)
                val m: Message = Message.obtain(mSlotHandler)
                m.what = mainRet
                m.obj = resMap
                m.sendToTarget()
            }
        }.start()
    }

    /**
     * Result codes: 0 success, 100100 request failed, 100101 bad response data,
     * 500200 error state reported by the server.
     */
    private fun _request(aRes: MutableMap<String?, Any?>?, params: Map<String, String>?): Int {
        var mainRet: Int
        WSRBEU.shared()
        var str_lang = ""
        val host = mHost
        val port = mPort
        val uri = mUri
        var str_post = ""
        val sb = StringBuilder()
        if (params != null) {
            for ((key, value) in params) {
                // Pairs are joined as "&key=value", each URL-encoded, and the leading '&' is kept,
                // so {a=1, b=2} gives "&a=1&b=2". A null key or value throws.
                sb.append("&" + HWUtil.encodeURL(key!!) + "=")
                sb.append(HWUtil.encodeURL(value!!))
            }
        }
        str_post = sb.toString()
        val ret = HWUtil.http_request("POST", true, host, port, uri, str_lang, str_post)
        mainRet = 0
        // A null or empty reply counts as a network error and leaves aRes untouched.
        if (ret == null || ret.length == 0) {
            mainRet = ZRError.MOERROR_NETWORK_ERROR
        } else {

            try {
                val json = JSONObject(ret)
                // A missing or non-integer "state", or a missing "message" when state is non-zero,
                // throws JSONException and gives MOERROR_DATA_ERROR. For example,
                // {"state":3,"message":"x"} stores code 3 and message "x" and returns
                // MOERROR_SERVER_RET_ERROR.
                val state = json.getInt("state")
                aRes!!["code"] = state
                if (state == 0) {
                    // opt returns null when "data" is absent, but the key is still put, so
                    // onRequestFinish's containsKey check is true after every successful reply.
                    aRes["data"] = json.opt("data")
                    mainRet = 0
                } else {
                    val message = json.getString("message")
                    aRes["code"] = state
                    aRes["message"] = message
                    mainRet = ZRError.MOERROR_SERVER_RET_ERROR
                }
            } catch (e: JSONException) {
                mainRet = ZRError.MOERROR_DATA_ERROR
            }
        }
        return mainRet
    }

    fun onRequestFinish(aRet: Int, aObj: Any) {
        QWActivity.hideLoading()
        if (aRet != 0) {
            val tmpMap = aObj as java.util.HashMap<String, Any>
            // Uses the server's code when one was stored, otherwise aRet. A network failure
            // therefore gives ZRError(aRet, null).
            eventLister?.onRequestError(ZRError((tmpMap["code"] as Int?) ?: aRet, tmpMap["message"] as String?))
            when (aRet) {
                ZRError.MOERROR_ARGS_ERROR -> HWUtil.errorMessageBS(mActivity, "mosdk_str_i_args_error")
                ZRError.MOERROR_NETWORK_ERROR -> HWUtil.errorMessageBS(mActivity, "mosdk_str_i_network_error")
                ZRError.MOERROR_SERVER_RET_ERROR -> {
                    // Never null here, because _request returns MOERROR_SERVER_RET_ERROR only
                    // after putting "code".
                    val code: Int? = tmpMap["code"] as Int?
                    HWUtil.errorMessageBSWithCode(mActivity, code!!)
                }
                ZRError.MOERROR_DATA_ERROR -> HWUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error")
                else -> HWUtil.errorMessageBS(mActivity, "mosdk_str_i_unknown_error")
            }
        } else {
            // On success with no listener, hiding the loading view is the only effect.
            if (eventLister != null) {
                val taskData = aObj as java.util.HashMap<String, Any>
                try {
                    if (taskData.containsKey("data")) {
                        onParseJson(aRet, taskData["data"])
                    } else {
                        onParseJson(aRet, null)
                    }
                } catch (e: JSONException) {
                    HWUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error")
                }
            }
        }
    }

    @Throws(JSONException::class)
    protected open fun onParseJson(aRet: Int, aObj: Any?) {
        eventLister!!.onRequestFinish(aRet,aObj)
    }
}
