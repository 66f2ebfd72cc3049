package com.brinorel.mdeivy.wsrbe.facebook

import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap

/**
 * One Facebook activity ("1" like, "2" share, "3" invite) as the server describes it:
 * {"fblikeOpen": int, "num": int, "max": int, "reward": [{"title", "content", "num"}], "ureward": [int]}.
 * Missing fields read as 0 or empty. num is the user's count so far (invites sent), max the
 * count the rewards go up to; ureward lists the num of each reward row already granted.
 */
class FacebookActivityData(aJson: JSONObject) {
    private val mFblikeOpen: Int = aJson.optInt("fblikeOpen", 0)
    private val mNum: Int = aJson.optInt("num", 0)
    private val mMax: Int = aJson.optInt("max", 0)
    private val mReward: MutableList<Map<String, Any?>> = ArrayList()
    private var mUreward: MutableList<Int> = ArrayList()

    init {
        // Each row keeps every field the server sent; JSON null becomes null.
        val rows = aJson.optJSONArray("reward")
        if (rows != null) {
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val map = HashMap<String, Any?>()
                val keys = row.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = row.opt(key)
                    map[key] = if (JSONObject.NULL == value) null else value
                }
                mReward.add(map)
            }
        }
        val granted = aJson.optJSONArray("ureward")
        if (granted != null) {
            for (i in 0 until granted.length()) {
                mUreward.add(granted.optInt(i))
            }
        }
    }

    /**
     * 1 when the like activity is open, 0 otherwise.
     */
    fun getFblikeOpen(): Int {
        return mFblikeOpen
    }

    /**
     * Reward rows in server order, each with "title", "content" (a config key without the
     * "mosdk_" prefix) and "num" (the count that earns it).
     */
    fun getReward(): List<Map<String, Any?>>? {
        return mReward
    }

    fun getNum(): Int {
        return mNum
    }

    fun getMax(): Int {
        return mMax
    }

    /**
     * Replaces the granted rewards with the list an invite report returned.
     */
    fun setUreward(aList: MutableList<Int>) {
        mUreward = aList
    }
}
