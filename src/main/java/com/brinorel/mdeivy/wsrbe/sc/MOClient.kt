/*
 * Keeps a per-device configuration client in step with a remote service and fetches single ad
 * records. sync reads the last saved record from the "mosdk" shared preferences. With no saved
 * record it calls authorize; otherwise it rebuilds a client through fromJSON and refreshes it with
 * aasSync. Both paths send device model data to /platform/config/zzzinit through post, merge the
 * reply into appVars with fromJSON and save toJSON back to preferences, so the stored record
 * follows the client state. adInfo sends a signed GET through ad and turns the reply's record into
 * an MOAdInfo, while sync and adInfo both swallow HKException instead of passing it on.
 */
package com.brinorel.mdeivy.wsrbe.sc

import android.content.Context
import android.os.Build
import com.brinorel.mdeivy.wsrbe.HKException
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import java.net.MalformedURLException
import java.net.URL
import java.util.Hashtable
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

class MOClient : MOInst, YQConstants {
    /**
     * Set by aasSync and authorize once the device id check passes. toJSON does not write it, so a
     * client rebuilt from preferences has it null until aasSync runs.
     */
    var mSDKDeviceID: String? = null
    /**
     * aas sync result
     */
    var initResult = -1
        /**
         * Only fromJSON assigns it, from the required initResult key, so it stays -1 until a
         * stored or server record has been read.
         */
        private set
    /**
     * Copies only modified. appVars starts empty and isRequestSuccessfully keeps its false
     * initializer.
     */
    protected constructor(that: MOClient) : super() {
        modified = that.modified
        appVars = Hashtable()
    }

    /**
     * Used by fromJSON when no client is passed in. appVars must be created here because it is
     * lateinit and fromJSON writes into it.
     */
    protected constructor() : super() {
        appVars = Hashtable()
        isRequestSuccessfully = false
    }

    /**
     * Sync app module info
     */
    @Throws(HKException::class)
    private fun aasSync(context: Context, link: URL) {
        // Check device id
        var aValue: String? = HWUtil.getDeviceID(context)
        if (aValue == null || aValue.isEmpty()) {
            throw HKException("Invalid device id")
        }
        mSDKDeviceID = aValue
        // Prepare http post parameters
        val aData = Hashtable<String, String>()
        var aMakertype = Build.BRAND
        if (aMakertype == null) aMakertype = ""
        // Builds "brand,model,release,language-country", with null Build fields as empty text. For
        // example, brand Brand, model X1, release 12 and locale en_US give "Brand,X1,12,en-US".
        aValue = StringBuilder().append(aMakertype).append(',').toString()
        var aModel = Build.MODEL
        if (aModel == null) aModel = ""
        aValue = StringBuilder(aValue).append(aModel).append(',').toString()
        var aRelease = Build.VERSION.RELEASE
        if (aRelease == null) aRelease = ""
        aValue = StringBuilder(aValue).append(aRelease).append(',').toString()
        val aSystemLocale = Locale.getDefault()
        aValue = StringBuilder(aValue).append(aSystemLocale.language).append('-').append(aSystemLocale.country).toString()
        // Only checked for presence: a missing package info aborts the sync before any request.
        val aPackageInfo = HWUtil.getPackageInfo(context)
                ?: throw HKException("Invalid package info")
        aData["model"] = aValue
        // Sends the cached modified value, where authorize sends "0" instead.
        aData["time"] = this.modified
        aData["locale"] = WSRBEU.shared().getSetUpLanguage(context)
        var aSuffix = WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        // A missing suffix setting is sent as an empty string.
        aSuffix = if (aSuffix == null) "" else aSuffix
        aData["gameSuffix"] = aSuffix
        // Send post request
        aValue = post(
            link,
            "/platform/config/zzzinit",
            aData,
            "",
            ""
        )
        // No reply and an empty reply are both reported as a connection failure.
        if (aValue == null || aValue.isEmpty()) {
            throw HKException("Can't connect to AAS.")
        } else {
            try {
                val jResult = JSONObject(aValue)
                val ret = jResult.getInt("ret")
                val err = jResult.getString("error")
                // ret and error are both required; a missing key raises JSONException, which is
                // rethrown as HKException, and any ret other than the two handled values fails as
                // "ret:error".
                when (ret) {
                    // Leaves appVars and the saved record untouched.
                    MOClient.R_DATA_FRESH -> {
                        // No data update reqired
                        isRequestSuccessfully = true
                    }
                    // Merges the reply into this client: keys in appVars are added or overwritten
                    // but never removed. The whole state is then saved, so the next sync starts
                    // from it.
                    MOClient.R_OK -> {
                        // Do init from results
                        fromJSON(this, jResult)
                        // Save sync result
                        MOClient.setAASJSON(context, toJSON())
                        isRequestSuccessfully = true
                    }
                    else -> {
                        // Else failed
                        val ex = HKException(ret.toString() + ":" + err)
                        throw ex
                    }
                }
            } catch (e: JSONException) {
                throw HKException(e)
            }
        }
    }

    /**
     * Null or empty keys give null without a lookup, and unknown keys also give null.
     */
    fun getValue(key: String?): String? {
        return if (key == null || key.isEmpty()) {
            null
        } else appVars[key]
    }

    /**
     * Writes the same three keys that fromJSON reads back (appVars, modified, initResult), so a
     * saved string recreates the client apart from mSDKDeviceID and isRequestSuccessfully.
     */
    @Throws(HKException::class)
    private fun toJSON(): String {

        try {
            val record = JSONObject()

            val aAppVars = this.appVars
            val aAppVarsJSON = JSONObject()
            for ((key, value) in aAppVars) {
                aAppVarsJSON.put(key, value)
            }
            record.put("appVars", aAppVarsJSON)
            record.put("modified", modified)
            record.put("initResult", initResult)
            return record.toString()
        } catch (e: JSONException) {
            throw HKException(e)
        }

    }

    /**
     * Properties
     */
    private lateinit var appVars: Hashtable<String, String>
    /**
     * Becomes true only after a reply with ret R_OK or R_DATA_FRESH in aasSync, or 0 in authorize.
     * No code shown sets it back to false.
     */
    var isRequestSuccessfully = false
        private set

    companion object {
        private const val mosdk_morlia_appId = "mosdk_morlia_app_id"
        private const val R_OK = 0
        private const val R_DATA_FRESH = -12
        /**
         * Parses the localized mosdk_aas_channel string with HWUtil.intValue, defaulting to 0. A
         * missing or empty string also gives 0.
         */
        fun getAASChannel(context: Context): Int {
            val s = HWUtil.getLocalizedString(context, "mosdk_aas_channel")
            return if (s != null && !s.isEmpty()) {
                HWUtil.intValue(s, 0)
            } else 0
        }

        /**
         * Returns null whenever URL parsing or ad raises HKException; other exception types still
         * propagate.
         */
        @JvmStatic
        fun adInfo(
            context: Context,
            space: String,
            modifiers: Int,
            width: Int,
            height: Int
        ): MOAdInfo? {
            try {
                try {
                    val link = URL(MOSDK_AD)
                    return ad(
                        context,
                        link,
                        space,
                        modifiers,
                        width,
                        height
                    )
                } catch (e: MalformedURLException) {
                    throw HKException(e)
                }
            } catch (e: HKException) {
            }

            return null
        }
        /**
         * Returns null when no client could be built. Once a saved client has been rebuilt, a
         * later failure in aasSync still returns it with its stored state.
         */
        @JvmStatic
        fun sync(context: Context): MOClient? {
            var aClient: MOClient? = null
            try {
                var aLink = defaultAASLink(context)
                val aJSON = getAASJSON(context)
                var aExistClient = false
                // getAASJSON returns an empty string, not null, when nothing is saved, so
                // emptiness alone picks between authorize and aasSync.
                if (aJSON != null && aJSON.isNotEmpty()) {
                    aClient = fromJSON(aJSON)
                    aExistClient = true
                }
                try {
                    val url = URL(aLink)
                    // Deploy client
                    if (!aExistClient) {
                        aClient = authorize(context, url)
                    } else {
                        // Non-null here because aExistClient is set only after fromJSON has
                        // returned a client.
                        aClient!!.aasSync(context, url)
                    }
                } catch (e: MalformedURLException) {
                    throw HKException(e)
                }
            } catch (ex: HKException) {
            }

            return aClient
        }
        /**
         * Creates a new client on first run. Unlike aasSync, it signs the request with a digest of
         * the app's single signing key hash and sends time "0".
         */
        @Throws(HKException::class)
        private fun authorize(
            context: Context,
            link: URL
        ): MOClient {
            // Check device id
            val aDeviceID = HWUtil.getDeviceID(context)
            if (aDeviceID == null || aDeviceID.isEmpty()) {
                throw HKException("Invalid device id")
            }
            // Prepare http post parameters
            val aData = Hashtable<String, String>()
            var aMakertype = Build.BRAND
            if (aMakertype == null) aMakertype = ""
            var aValue = StringBuilder().append(aMakertype).append(',').toString()
            var aModel = Build.MODEL
            if (aModel == null) aModel = ""
            aValue = StringBuilder(aValue).append(aModel).append(',').toString()
            var aRelease = Build.VERSION.RELEASE
            if (aRelease == null) aRelease = ""
            aValue = StringBuilder(aValue).append(aRelease).append(',').toString()
            val aSystemLocale = Locale.getDefault()
            aValue = StringBuilder(aValue).append(aSystemLocale.language).append('-').append(aSystemLocale.country).toString()
            val aPackageInfo = HWUtil.getPackageInfo(context)
                ?: throw HKException("Invalid package info")
            val aKeyHashs = HWUtil.keyHashs(context)
            // Zero signing key hashes and several hashes both abort with "Invalid app signature".
            if (aKeyHashs == null || 1 != aKeyHashs.size) {
                throw HKException("Invalid app signature")
            }
            val keyValue = aKeyHashs[0]
            val mdString = if (keyValue != null) HWUtil.digest(keyValue) else null
            aData["model"] = aValue
            aData["time"] = "0"
            aData["locale"] = WSRBEU.shared().getSetUpLanguage(context)
            // No request without a signing secret
            val jResult = if (mdString != null) post(
                link,
                "/platform/config/zzzinit",
                aData,
                mdString,
                ""
            ) else null
            // A null first key hash leaves mdString null, so no request is made and this reports a
            // connection failure.
            if (jResult == null || jResult.isEmpty()) {
                throw HKException("Can't connect to AAS.")
            } else try {
                val jStatus = JSONObject(jResult)
                val ret = jStatus.getInt("ret")
                val err = jStatus.getString("error")
                // Any nonzero ret fails here, including the value aasSync accepts as R_DATA_FRESH.
                if (ret != 0) {
                    throw HKException(ret.toString() + ":" + err)
                }
                // Create client object
                val aClient = fromJSON(null, jStatus)
                aClient.isRequestSuccessfully = true
                // Save response json data
                MOClient.setAASJSON(context, aClient.toJSON())
                // toJSON leaves out the device id, so setting it after the save changes nothing
                // stored.
                aClient.mSDKDeviceID = aDeviceID
                return aClient
            } catch (e: JSONException) {
                throw HKException(e)
            }

        }

        /**
         * Gathers device, package and screen data into parameters, signs them with a digest of the
         * single signing key hash, and reads one ad record from the reply.
         */
        @Throws(HKException::class)
        private fun ad(
            context: Context,
            link: URL,
            space: String?,
            modifiers: Int,
            width: Int,
            height: Int
        ): MOAdInfo {
            // Check device id
            val aDeviceID: String? = HWUtil.getDeviceID(context)
            if (aDeviceID == null || aDeviceID.isEmpty()) {
                throw HKException("Invalid device id")
            }
            // Prepare http request parameters
            var aMakertype = Build.BRAND
            if (aMakertype == null) aMakertype = ""
            var aValue = StringBuilder().append(aMakertype).append(',').toString()
            var aModel = Build.MODEL
            if (aModel == null) aModel = ""
            aValue = StringBuilder(aValue).append(aModel).append(',').toString()
            var aRelease = Build.VERSION.RELEASE
            if (aRelease == null) aRelease = ""
            aValue = StringBuilder(aValue).append(aRelease).append(',').toString()
            val aSystemLocale = Locale.getDefault()
            aValue = StringBuilder(aValue).append(aSystemLocale.language).append('-').append(aSystemLocale.country).toString()
            val aSpace = space ?: ""
            val aDisplayMetrics = context.resources.displayMetrics
            val aPackageInfo = HWUtil.getPackageInfo(context)
                ?: throw HKException("Invalid package info")
            val aKeyHashs = HWUtil.keyHashs(context)
            if (aKeyHashs == null || 1 != aKeyHashs.size) {
                throw HKException("Invalid app signature")
            }
            val safeStr = aKeyHashs[0]
            val apiSafeStr = if (safeStr != null) HWUtil.digest(safeStr) else null
            // 0 when the localized channel setting is absent or empty.
            val aPackChannel = MOClient.getAASChannel(context)
            val aData = Hashtable<String, String>()
            aData["c"] = "info"
            aData["dt"] = "json"
            aData["platform"] = "android"
            aData["package"] = aPackageInfo.packageName
            aData["ver_code"] = aPackageInfo.versionCode.toString()
            aData["ver_name"] = aPackageInfo.versionName
            aData["device"] = aDeviceID
            aData["model"] = aValue
            aData["channel"] = aPackChannel.toString()
            aData["s"] = aSpace
            aData["m"] = modifiers.toString()
            aData["w"] = width.toString()
            aData["h"] = height.toString()
            // Screen width and height come from the current resources' display metrics in pixels,
            // and density comes from them in dpi.
            aData["sw"] = aDisplayMetrics.widthPixels.toString()
            aData["sh"] = aDisplayMetrics.heightPixels.toString()
            aData["dpi"] = aDisplayMetrics.densityDpi.toString()
            val jResult = get(
                link,
                aData,
                apiSafeStr.toString(),
                ""
            )
            // An empty reply counts as no connection, and a reply with a nonzero result fails as
            // "result:desc".
            if (jResult == null || jResult.isEmpty()) {
                throw HKException("Can't connect to ADS.")
            } else try {
                val jStatus = JSONObject(jResult)
                val aResult = jStatus.getInt("result")
                val aDesc = jStatus.getString("desc")
                if (aResult != 0) {
                    throw HKException("$aResult:$aDesc")
                }
                // record for details
                val aRecord = jStatus.getJSONObject("record")
                // Every field of the record is required: one missing or mistyped field raises
                // JSONException, and the call fails as HKException.
                val aAdsModifiers = aRecord.getInt("modifiers")
                val aAdsDuration = aRecord.getInt("duration")
                val aAdsImage = aRecord.getString("image")
                val aAdsLink = aRecord.getString("link")
                val aAdsTitle = aRecord.getString("title")
                val aAdsDesc = aRecord.getString("desc")
                val aAdsWidth = aRecord.getInt("width")
                val aAdsHeight = aRecord.getInt("height")
                val aAdsBgColor = aRecord.getInt("bgcolor")
                val aAdsDigest = aRecord.getString("digest")
                return MOAdInfo(
                    aAdsModifiers,
                    aAdsDuration,
                    aAdsImage,
                    aAdsLink,
                    aAdsTitle,
                    aAdsDesc,
                    aAdsWidth,
                    aAdsHeight,
                    aAdsBgColor,
                    aAdsDigest
                )
            } catch (e: JSONException) {
                throw HKException(e)
            }

        }

        /**
         * Only malformed JSON text throws here; the two-argument overload reads the fields.
         */
        @Throws(HKException::class)
        private fun fromJSON(json: String): MOClient {
            val record: JSONObject
            try {
                record = JSONObject(json)
            } catch (e: JSONException) {
                throw HKException(e)
            }

            return fromJSON(null, record)
        }

        /**
         * Fills the given client, or a new one when result is null. Fields are read in the order
         * modified, initResult, appVars. A JSONException at any step stops reading and returns the
         * client filled so far; for example, a record without initResult keeps its new modified
         * but gets no appVars.
         */
        @Throws(HKException::class)
        private fun fromJSON(
            result: MOClient?,
            record: JSONObject?
        ): MOClient {
            if (record == null) {
                throw HKException("Invalid aas data")
            }
            val aResult = result ?: MOClient()
            try {

                val aModified = record.getString("modified")
                aResult.modified = aModified
                aResult.initResult = record.getInt("initResult")

                val aAppVarsJSON = record.getJSONObject("appVars")
                val aAppVarsKeys = aAppVarsJSON.keys()
                val aAppwars = aResult.appVars
                while (aAppVarsKeys.hasNext()) {
                    val aVarsKey = aAppVarsKeys.next()
                    val aVarsValue = aAppVarsJSON.getString(aVarsKey)
                    aAppwars.put(aVarsKey,aVarsValue)
                }

            } catch (e: JSONException) {
            }
            return aResult
        }

        /**
         * Signs the parameter table with the secret through HWUtil.md5Sign and passes the result
         * to HWUtil.http_request for path on the link's host. The https flag is set only when the
         * protocol is exactly "https", and link.port is -1 when the URL names no port.
         */
        @Throws(HKException::class)
        private fun post(
            link: URL, path: String,
            hashtable: Hashtable<String, String>, secret: String,
            data: String
        ): String? {
            val signature = HWUtil.md5Sign(hashtable, secret)
            val host = link.host
            val port = link.port
            return HWUtil.http_request(
                "POST", link.protocol == "https",
                host, port, path, "", signature
            )
        }

        /**
         * Appends the signed parameter text to the link's path as a query, so path /api/ becomes
         * /api/?<signed text>, or joins it with '&' when the path already holds '?'. It then sends
         * a GET to a URL rebuilt from the same protocol, host and port.
         */
        @Throws(HKException::class)
        private operator fun get(
            link: URL,
            hashtable: Hashtable<String, String>, secret: String,
            data: String
        ): String? {
            val p = link.path
            val qIndex = p.indexOf('?', 0)
            val requestSign = HWUtil.md5Sign(hashtable, secret)
            val requestPath = StringBuilder().append(p)
                .append(if (qIndex > -1) '&' else '?')
                .append(requestSign).toString()
            try {
                val url = URL(link.protocol, link.host, link.port, requestPath)
                return HWUtil.http_request(url, "GET", data, true)
            } catch (e: MalformedURLException) {
                throw HKException(e)
            }

        }

        /**
         * Blanks both stored values and syncs again. With no saved record, sync goes through
         * authorize, and defaultAASLink falls back to the configured link or host:port.
         */
        fun clear(context: Context): MOClient? {
            setAASLink(context, "")
            setAASJSON(context, "")
            return sync(context)
        }
        @Throws(HKException::class)
        fun defaultAASLink(context: Context): String {
            // Read mosdk.aas.link preference
            var aLink = MOClient.getAASLink(context)
            if (aLink == null || aLink.isEmpty()) {
                // Read default mosdk.aas.link from app config
                aLink = WSRBEU.shared().getValue(MOSDK_AAS_LINK)
                // Init with defaults if not set
                if (aLink == null || aLink.isEmpty()) {
                    aLink = "https://" + WSRBEU.shared().getmRequestHost() + ":" + WSRBEU.shared().getmRequestPort()
                }
            }
            // Save mosdk.aas.link preference
            MOClient.setAASLink(context, aLink)
            return aLink
        }

        /**
         * A null link is stored as an empty string, which getAASLink treats as unset. apply()
         * updates the in-memory preferences at once and writes to disk in the background.
         */
        private fun setAASLink(aContext: Context, aAASLink: String?) {
            // Save aas link preference
            val aPreferences = aContext.getSharedPreferences(MOSDK_NAME, 0)
            val aEditor = aPreferences.edit()
            aEditor.putString(MOSDK_AAS_LINK, if (aAASLink == null) "" else aAASLink)
            aEditor.apply()
        }

        /**
         * Never returns null: an absent value and an empty value both give an empty string.
         */
        private fun getAASLink(aContext: Context): String? {
            // Load aas link preference
            val aPreferences = aContext.getSharedPreferences(MOSDK_NAME, 0)
            val aAASLink = aPreferences.getString(MOSDK_AAS_LINK, "")
            return if (aAASLink == null || aAASLink.isEmpty()) "" else aAASLink
        }

        private fun setAASJSON(aContext: Context, aAASINFO: String?) {
            // Save aas json preference
            val aPreferences = aContext.getSharedPreferences(MOSDK_NAME, 0)
            val aEditor = aPreferences.edit()
            aEditor.putString(MOSDK_AAS_JSON, if (aAASINFO == null) "" else aAASINFO)
            aEditor.apply()
        }

        /**
         * True only when a non-empty record has been saved, since getAASJSON never returns null.
         */
        @JvmStatic
        fun hasAASJSON(aContext: Context): Boolean {
            val aJSON = MOClient.getAASJSON(aContext)
            return aJSON != null && aJSON.length > 0
        }

        private fun getAASJSON(aContext: Context): String? {
            // Load aas json preference
            val aPreferences = aContext.getSharedPreferences(MOSDK_NAME, 0)
            val aAASINFO = aPreferences.getString(MOSDK_AAS_JSON, "")
            return if (aAASINFO == null || aAASINFO.isEmpty()) "" else aAASINFO
        }
        /**
         * One preferences file holds both the link and the saved client record.
         */
        private const val MOSDK_NAME = "mosdk" // for save datas
        private const val MOSDK_AAS_LINK = "mosdk.aas.link" // for save datas
        private const val MOSDK_AAS_JSON = "mosdk.aas.json" // for save datas
        private const val MOSDK_AD = "https://ad.vendor.example/api/"
    }
}
