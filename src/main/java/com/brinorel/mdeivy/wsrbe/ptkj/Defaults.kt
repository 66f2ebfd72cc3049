/*
 * Keeps the SDK's settings in one private SharedPreferences file named by MOSDK_NAME: language
 * choices, terms agreement, app credentials, the user list and last user, order, device and guest
 * IDs, a permission-attempt flag, a server record status and per-user game info. Each setter opens
 * the file, writes its keys through an editor and calls apply(), which updates the in-memory
 * values at once and writes to disk in the background. Getters read back with a default, and most
 * string getters turn a missing value into "". Some keys are made per user by appending the user
 * ID to a base key. convert is the only method that reads a different file, handing its accounts
 * to Plugin before clearing it.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import android.content.Context
import android.content.Context.MODE_PRIVATE

import com.brinorel.mdeivy.wsrbe.LTUser

class Defaults {
    companion object {
        /**
         * A null ID is stored as "", so getOrderID returns "" and hasOrderID returns false
         * afterwards.
         */
        fun setOrderID(aContext: Context, aID: String?) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)

            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_ORDER_ID, aID ?: "")
            vEditor.apply()
        }

        /**
         * Every accessor uses this file except convert, which reads the older store.
         */
        private const val MOSDK_NAME = "mosdk"

        private const val MOSDK_LANGUAGE = "mosdk.language"
        private const val MOSDK_SET_UP_LANGUAGE = "mosdk.setup.language"
        private const val MOSDK_TERMS_AGREED = "mosdk.terms.agreed"

        private const val MOSDK_APP_NAME = "mosdk.app.name"
        private const val MOSDK_APP_KEY = "mosdk.app.key"
        private const val MOSDK_APP_SECRET = "mosdk.app.secret"
        private const val MOSDK_APP_URI = "mosdk.app.uri"

        /**
         * The last user and the user list are stored as opaque strings; their format is whatever
         * the callers pass in.
         */
        private const val MOSDK_USER_LAST = "mosdk.user.last"
        private const val MOSDK_USER_LIST = "mosdk.user.list"

        private const val MOSDK_ORDER_ID = "mosdk.order.id"

        private const val MOSDK_DEVICE_ID = "mosdk.device.id"

        private const val MOSDK_guest_acconut_id = "mosdk.guest.account.id"

        /**
         * Holds an Int; getOfficalServerRecordStatus returns -1 while it has never been set.
         */
        private const val mosdk_has_offical_server_record = "mosdk_has_offical_server_record"

        /**
         * Base key only; the user ID is appended, so each user gets a separate flag.
         */
        private const val mosdk_should_get_pt_record_from_server = "mosdk_should_get_pt_record_from_server"

        private const val mosdk_has_unofficial_server_record = "mosdk_has_unofficial_server_record"

        /**
         * Base key with the user ID appended; the value has the form "server===role".
         */
        private const val mosdk_game_user_infor = "mosdk_game_user_infor"

        // Moves accounts from the older "morlia_accounts" store into the plugin, then clears that store.
        fun convert(aContext: Context) {
            val vPrefs = aContext.getSharedPreferences("morlia_accounts", MODE_PRIVATE)
            val vUserIDs = vPrefs.getString("account_uid", "")
            // A missing or empty ID list means nothing is migrated and the old store is left as it
            // is.
            if (!vUserIDs.isNullOrEmpty()) {
                val vUserNames = vPrefs.getString("account_user", "")
                val vUserTokens = vPrefs.getString("account_token", "")

                // The three lists are comma-separated and paired by position, so the i-th ID goes
                // with the i-th name and the i-th token.
                val vUserIDArray: Array<String> = vUserIDs.split(",").toTypedArray()
                val vUserNameArray: Array<String> = vUserNames!!.split(",").toTypedArray()
                val vUserTokenArray: Array<String> = vUserTokens!!.split(",").toTypedArray()

                val plugin = Plugin.instance()

                var i = 0
                // The loop length comes from the ID list only; the name and token arrays are
                // indexed with the same i.
                val j = vUserIDArray.size
                while (i < j) {
                    val vUser = LTUser(vUserIDArray[i], vUserNameArray[i], vUserTokenArray[i])
                    plugin!!.addUser(aContext, vUser, false, true, true)
                    i++
                }

                // The old store is cleared only after every user has been added, so a later call
                // finds no IDs and does nothing.
                val vEditor = vPrefs.edit()
                vEditor.clear()
                vEditor.apply()
            }
        }

        fun setLanguage(aContext: Context, aLang: String?) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)

            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_LANGUAGE, aLang ?: "")
            vEditor.apply()
        }

        fun getLanguage(aContext: Context): String {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vLang = vPrefs.getString(MOSDK_LANGUAGE, "")
            // getString is typed as nullable, so the result is turned into a non-null "" when
            // empty or missing.
            return if (vLang.isNullOrEmpty()) "" else vLang
        }


        /**
         * This uses its own key, so it is stored separately from the value set by setLanguage.
         */
        fun setSDkSetUpLanguage(aContext: Context, aLang: String?) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_SET_UP_LANGUAGE, aLang ?: "")
            vEditor.apply()
        }

        fun getSDkSetUpLanguage(aContext: Context): String {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vLang = vPrefs.getString(MOSDK_SET_UP_LANGUAGE, "")
            return if (vLang.isNullOrEmpty()) "" else vLang
        }

        fun setTermsAgreed(aContext: Context, aAgreed: Boolean) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)

            val vEditor = vPrefs.edit()
            vEditor.putBoolean(MOSDK_TERMS_AGREED, aAgreed)
            vEditor.apply()
        }

        /**
         * Returns false until setTermsAgreed has been called.
         */
        fun getTermsAgreed(aContext: Context): Boolean {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            return vPrefs.getBoolean(MOSDK_TERMS_AGREED, false)
        }

        /**
         * Returns false and writes nothing when the name or key is null or empty; otherwise a null
         * secret or URI is stored as "" and it returns true.
         */
        fun setAppInfo(aContext: Context, aName: String?, aKey: String?, aSecret: String?, aURI: String?,aOrientation : Int): Boolean {
            if (aName.isNullOrEmpty() || aKey.isNullOrEmpty()) {
                return false
            }

            var vSecret = aSecret
            if (vSecret == null) {
                vSecret = ""
            }

            var vURI = aURI
            if (vURI == null) {
                vURI = ""
            }

            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)

            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_APP_NAME, aName)
            vEditor.putString(MOSDK_APP_KEY, aKey)
            vEditor.putString(MOSDK_APP_SECRET, vSecret)
            vEditor.putString(MOSDK_APP_URI, vURI)

            vEditor.apply()
            return true
        }

        fun setUserList(aContext: Context, aList: String?) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)

            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_USER_LIST, aList ?: "")
            vEditor.apply()
        }

        fun getUserList(aContext: Context): String {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vList = vPrefs.getString(MOSDK_USER_LIST, "")
            return if (vList.isNullOrEmpty()) "" else vList
        }

        /**
         * Writes "" rather than removing the key; getUserList returns "" in both cases.
         */
        fun clearUserList(aContext: Context) {
            setUserList(aContext, "")
        }

        fun setLastUser(aContext: Context, aUser: String?) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_USER_LAST, aUser ?: "")
            vEditor.apply()
        }

        fun getLastUser(aContext: Context): String {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vUser = vPrefs.getString(MOSDK_USER_LAST, "")
            return if (vUser.isNullOrEmpty()) "" else vUser
        }

        fun getOrderID(aContext: Context): String {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vOrderID = vPrefs.getString(MOSDK_ORDER_ID, "")
            return if (vOrderID.isNullOrEmpty()) "" else vOrderID
        }

        /**
         * True only when a non-empty order ID is stored; setOrderID with null or "" makes this
         * false.
         */
        fun hasOrderID(aContext: Context): Boolean {
         return   getOrderID(aContext).isNotEmpty()
        }

        fun setGuestAccountId(aContext: Context,aID: String?) {
            val sharedPreferences = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(MOSDK_guest_acconut_id, aID?:"")
            editor.apply()
        }
        /**
         * Returns "" when no guest ID has ever been stored.
         */
        fun getGuestAccountId(aContext: Context): String? {
            return aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE).getString(
                MOSDK_guest_acconut_id,"")

        }

        /**
         * This key lives in the same preferences file as the others; the getter defaults to false.
         */
        private const val MOSDK_hasTriedToGrantAlterPermission = "MOSDK.hasTriedToGrantAlterPermission"
        fun setHasTriedToGrantAlterPermission(aContext: Context, status: Boolean) {
            val sharedPreferences = aContext.getSharedPreferences(MOSDK_NAME,
                    MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putBoolean(MOSDK_hasTriedToGrantAlterPermission, status)
            editor.apply()
        }


        fun getHasTriedToGrantAlterPermissionStatus(aContext: Context): Boolean {
            return aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE).getBoolean(MOSDK_hasTriedToGrantAlterPermission,false)
        }

        fun setOfficalServerRecordStatus(aContext: Context,status: Int){
            val sharedPreferences = aContext.getSharedPreferences(MOSDK_NAME,
                    MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putInt(mosdk_has_offical_server_record, status)
            editor.apply()
        }

        fun getOfficalServerRecordStatus(aContext: Context): Int {
            return aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
                .getInt(mosdk_has_offical_server_record, -1)
        }

        fun setShoudGetPtRecordFromServerOfficalServer(aContext: Context,status : Boolean,userID : String){
            val sharedPreferences = aContext.getSharedPreferences(MOSDK_NAME,
                    MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putBoolean("$mosdk_should_get_pt_record_from_server$userID", status)
            editor.apply()
        }

        /**
         * Defaults to true, so a user ID with no stored flag reads true until it is set to false.
         */
        fun getShoudGetPtRecordFromServerOfficalServer(aContext: Context,userId : String): Boolean {
            return aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
                .getBoolean("$mosdk_should_get_pt_record_from_server$userId", true)
        }

        @JvmStatic
        fun setDeviceID(aContext: Context, aID: String?) {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vEditor = vPrefs.edit()
            vEditor.putString(MOSDK_DEVICE_ID, aID ?: "")
            vEditor.apply()
        }

        @JvmStatic
        fun getDeviceID(aContext: Context): String {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vID = vPrefs.getString(MOSDK_DEVICE_ID, "")
            return if (vID.isNullOrEmpty()) "" else vID
        }

        /**
         * For example, server "s1", role "r2" and user "42" store "s1===r2" under the base key
         * followed by "42".
         */
        fun setGameUserInfor(aContext: Context, aServer: String, aRole: String, userID: String){

            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            val vEditor = vPrefs.edit()
            vEditor.putString("$mosdk_game_user_infor$userID", "$aServer===$aRole")
            vEditor.apply()
        }

        /**
         * Returns null when nothing is stored, when the value is empty, or when splitting does not
         * give exactly two parts; a server or role that itself contains "===" splits into three
         * parts and returns null.
         */
        fun getGameUserInfor(aContext: Context, userId: String): Pair<String, String>? {
            val vPrefs = aContext.getSharedPreferences(MOSDK_NAME, MODE_PRIVATE)
            vPrefs.getString("$mosdk_game_user_infor$userId", null)?.let { it ->
                if (it.isNotEmpty()){
                    val vParts = it.split("===").toTypedArray()
                    if (vParts.size == 2){
                        return Pair(vParts[0], vParts[1])
                    }
                }
            }
            return null
        }


    }

}
