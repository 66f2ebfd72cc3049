package com.brinorel.mdeivy.wsrbe.facebook

import android.content.Context
import android.content.Context.MODE_PRIVATE

/**
 * Bit flags kept in the private "mosdk" preferences file. SnsViewForm keeps the visited tabs under
 * "morlia_facebook_red" (like 1, share 2, invite 4), so a tab's red marker is cleared once.
 */
class MOFacebookCache {
    companion object {
        private const val MOSDK_NAME = "mosdk"

        /**
         * The key SnsViewForm keeps its tab flags under.
         */
        const val KEY_RED = "morlia_facebook_red"

        /**
         * True when every bit of aBit is set in aValue or already stored under KEY_RED, so a
         * marker cleared in an earlier session stays cleared.
         */
        @JvmStatic
        fun checkRed(aContext: Context, aValue: Int, aBit: Int): Boolean {
            return ((aValue or getCache(aContext, KEY_RED)) and aBit) == aBit
        }

        /**
         * Adds aBit to the flags stored under aKey; the other bits are kept.
         */
        @JvmStatic
        fun setCache(aContext: Context, aKey: String, aBit: Int) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vValue = vPrefs.getInt(aKey, 0) or aBit
            vPrefs.edit().putInt(aKey, vValue).apply()
        }

        /**
         * 0 when nothing was stored under aKey.
         */
        @JvmStatic
        fun getCache(aContext: Context, aKey: String): Int {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            return vPrefs.getInt(aKey, 0)
        }
    }
}
