/*
 * Wraps HTTP form posts to a login server and a platform server, with one method per action:
 * registering, logging in, binding accounts, listing products, and creating or completing orders.
 * Hosts, ports and app credentials are stored once through set and setAppInfo and then read by the
 * request methods, so both calls should come before any request. Each request method checks its
 * arguments, builds a key=value query joined by ampersands, parses a JSON reply and returns an Int
 * code. Most send the query with HWUtil.http_request; requestProductsJsonCached parses a cached
 * reply instead. Results and server error details go into the caller's map under fixed keys, and
 * any JSONException becomes the data error code.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import com.brinorel.mdeivy.wsrbe.BKProduct
import com.brinorel.mdeivy.wsrbe.DLProductInfor
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.LVOrder
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError

import org.json.JSONException
import org.json.JSONObject

/**
 * Result codes: 0 success, 100100 empty response, 100101 malformed JSON,
 * 100103 invalid argument, 500200 server error (details in "code" / "message").
 */
class Service : YQConstants {

    /**
     * Port paired with loginHost by the account, event, qualification and activity requests;
     * written only through set.
     */
    var loginPort:Int = 0
        private set
    /**
     * Port paired with ptHost by productList, requestProducts, requestDiscountProducts,
     * createOrder and completeOrder.
     */
    var ptPort:Int = 0
        private set
    /**
     * Sent under a name that depends on the endpoint: appId, app_id, app_name, or app in
     * productList. Only setAppInfo writes it.
     */
    var appName:String = ""
        private set
    /**
     * Read only by the joinWith* methods, which send it as sign, and by the bindWith* methods,
     * which send it as app_key.
     */
    var appKey:String = ""
        private set
    /**
     * login host
     */
    var loginHost:String = ""
        /**
         * Only set can change it, and set requires a non-null host.
         */
        private set
    
    /**
     * platform host
     */
    var ptHost:String = ""
        private set

    /**
     * Stores both values with no checks, so whatever is passed here is sent as given by later
     * requests.
     */
    fun setAppInfo(aName:String, aKey:String){
        this.appName = aName
        this.appKey = aKey
    }
    
    /**
     * Kotlin maps this operator to indexed assignment: the first three parameters are the indices
     * and the last is the value, so service[loginHost, loginPort, ptHost] = ptPort calls it.
     */
    operator fun set(aLoginHost:String?, aLoginPort:Int, aPtHost:String, aPtPort:Int){
        // !! throws NullPointerException when aLoginHost is null, before any assignment runs, so a
        // failed call leaves all four values as they were.
        this.loginHost = aLoginHost!!
        this.loginPort = aLoginPort
        this.ptHost = aPtHost
        this.ptPort = aPtPort
    }

    /**
     * Reports a named event to the login server and returns 0 when ret is 0. The only entry it
     * adds on success is dotName. aEventName is not checked, so a null name is appended as the
     * text null.
     */
    fun trackEvent(aRes:MutableMap<String, Any?>?, aEventName:String?):Int{
        if(null == aRes){
            return ZRError.MOERROR_ARGS_ERROR
        }

        val _vHost = loginHost
        val _vPort = loginPort
        val _vFmt = StringBuilder()
        _vFmt.append("appId=").append(appName).append("&dotName=").append(aEventName)
        // A null suffix lookup is replaced by an empty value, so the gameSuffix key is present in
        // the query either way; the same pattern recurs in the later requests.
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()
        // Written before the request, so dotName stays in aRes even when the network call or the
        // parse later fails.
        aRes["dotName"] = aEventName

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/config/addDot", "", _parameter)
        // An empty body counts as a network failure and is rejected before any JSON parsing.
        if(_response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            // getString throws when error is absent, so even a success reply must carry this key,
            // or the method returns the data error.
            val _desc = _vJSON.getString("error")

            if (0 != _code) {
                aRes["code"] = _code
                aRes["message"] = _desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

        } catch (e: JSONException) {
            // Any JSONException from the constructor or a getter ends here; entries already
            // written to aRes stay in place.
            return ZRError.MOERROR_DATA_ERROR
        }

        return 0
    }

    /**
     * Asks the login server for a generated account name. On ret 0 it stores the name under
     * account and returns 0; otherwise it records code and message and returns the server error.
     */
    fun getQuickAccount(aRes:MutableMap<String, Any?>?):Int{

        if(null == aRes){
            return ZRError.MOERROR_ARGS_ERROR
        }

        //request

        val _vHost = loginHost
        val _vPort = loginPort
        val _vFmt = StringBuilder()
        // This endpoint takes app_id, not the appId name used by the other login-host requests.
        _vFmt.append("app_id=").append(appName)
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/phone/new/randomAccount", "", _parameter)

        if(null == _response || _response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            val _desc = _vJSON.getString("error")

            // account is read only on the success branch, so a failing reply does not need to
            // include it.
            if (0 == _code) {
                val name = _vJSON.getString("account")
                aRes["account"] = name
                return 0
            }

            aRes["code"] = _code
            aRes["message"] = _desc
            return ZRError.MOERROR_SERVER_RET_ERROR

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Registers a new account with name, password and email, each of which must first pass the
     * HWUtil validators. On success aRes gets user.id, user.name and user.token from the reply's
     * data object. deviceId is not validated and is appended as given.
     */
    fun joinWithEmail(aRes: MutableMap<String, Any?>?, aName: String?, aPwd: String?, aEmail: String?, deviceId:String?): Int {

        if (null == aRes ||
            !HWUtil.validUser(aName) ||
            !HWUtil.validPassword(aPwd) ||
            !HWUtil.validEmail(aEmail)
        )
            return ZRError.MOERROR_ARGS_ERROR

        val _vHost = loginHost
        val _vPort = loginPort
        val _appName = this.appName
        val _appKey = this.appKey
        val _vFmt = StringBuilder()
        // Values are appended without URL encoding here and in most other methods; only
        // completeOrder's extra arguments go through HWUtil.encodeURL.
        _vFmt.append("account=").append(aName)
        _vFmt.append("&password=").append(aPwd)
        _vFmt.append("&email=").append(aEmail)
        _vFmt.append("&appId=").append(_appName)
        _vFmt.append("&device=").append(deviceId)
        // The stored app key itself is sent as the sign value.
        _vFmt.append("&sign=").append(_appKey)
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/phone/new/register", "", _parameter)

        if (null == _response || _response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            val _desc = _vJSON.getString("error")

            if (0 != _code) {
                aRes["code"] = _code
                aRes["message"] = _desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            // data and its three keys must all exist. All reads happen before any write, so a
            // missing one yields the data error with aRes unchanged.
            val _data = _vJSON.getJSONObject("data")

            val _userId = _data.getString("uid")
            val _userName = _data.getString("account")
            val _userToken = _data.getString("token")

            aRes["user.id"] = _userId
            aRes["user.name"] = _userName
            aRes["user.token"] = _userToken

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Same flow as joinWithEmail but posts phone fields to newRegister. aPhoneCode is non-nullable
     * and must pass validPhoneCode before the query is built.
     */
    fun joinWithPhoneNumber(aRes:MutableMap<String, Any?>?, aName:String?, aPwd:String?, aPhoneNumber:String?,
                            aPhoneCode:String, deviceId:String?):Int{

        if(null == aRes                     ||
            !HWUtil.validUser(aName)          ||
            !HWUtil.validPassword(aPwd)       ||
            !HWUtil.validPhoneNumber(aPhoneNumber) ||
            !HWUtil.validPhoneCode(aPhoneCode)
        )
            return ZRError.MOERROR_ARGS_ERROR

        val _vHost = loginHost
        val _vPort = loginPort
        val _appName = this.appName
        val _appKey = this.appKey
        val _vFmt = StringBuilder()
        _vFmt.append("account=").append(aName)
        _vFmt.append("&password=").append(aPwd)
        _vFmt.append("&phoneNumber=").append(aPhoneNumber)
        // Strips one leading plus from the area code: +44 becomes 44, while 44 is sent unchanged.
        _vFmt.append("&areaCode=").append(if(aPhoneCode.startsWith("+")) aPhoneCode.substring(1) else aPhoneCode)
        _vFmt.append("&appId=").append(_appName)
        _vFmt.append("&device=").append(deviceId)
        _vFmt.append("&sign=").append(_appKey)
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/phone/new/newRegister", "", _parameter)

        if (null == _response || _response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            val _desc = _vJSON.getString("error")

            if (0 != _code) {
                aRes["code"] = _code
                aRes["message"] = _desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val _data = _vJSON.getJSONObject("data")

            val _userId = _data.getString("uid")
            val _userName = _data.getString("account")
            val _userToken = _data.getString("token")

            aRes["user.id"] = _userId
            aRes["user.name"] = _userName
            aRes["user.token"] = _userToken

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Attaches a phone number and credentials to the existing user aId on the login server. On
     * success it copies uid, name, token and the facebook and google fields into aRes under user.*
     * keys.
     */
    fun bindWithPhone(aRes:MutableMap<String, Any?>?, aId:String?, aName:String?, aPwd:String?, aPhoneNumber:String?,
                      aPhoneCode:String, deviceId:String?):Int{


        if(null == aRes                     ||
            !HWUtil.validUserId(aId)          ||
            !HWUtil.validUser(aName)          ||
            !HWUtil.validPassword(aPwd)       ||
            !HWUtil.validPhoneNumber(aPhoneNumber)
        )
            return ZRError.MOERROR_ARGS_ERROR

        val _vHost = loginHost
        val _vPort = loginPort
        val _appName = this.appName
        val _appKey = this.appKey
        val _vFmt = StringBuilder()
        _vFmt.append("app_name=").append(_appName)
        _vFmt.append("&app_key=").append(_appKey)
        _vFmt.append("&uid=").append(aId)
        _vFmt.append("&user=").append(aName)
        _vFmt.append("&password=").append(aPwd)
        _vFmt.append("&phoneNumber=").append(aPhoneNumber)
        // aPhoneCode is non-nullable, so startsWith runs on it directly; the plus is stripped as
        // in joinWithPhoneNumber.
        _vFmt.append("&areaCode=").append(if(aPhoneCode.startsWith("+")) aPhoneCode.substring(1) else aPhoneCode)
        _vFmt.append("&device=").append(deviceId)
        _vFmt.append("&sign=")
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/phone/new/newBind", "", _parameter)

        if (null == _response || _response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            val _desc = _vJSON.getString("error")

            if (0 != _code) {
                aRes["code"] = _code
                aRes["message"] = _desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val _data = _vJSON.getJSONObject("data")

            val _userId = _data.getString("uid")
            // The bind replies carry the user name under name, not under account as the join and
            // login replies do.
            val _userName = _data.getString("name")
            val _userToken = _data.getString("token")
            // facebook and google are required by getString. A reply missing either yields the
            // data error, and no user.* entries are written because all writes come after these
            // reads.
            val _facebook = _data.getString("facebook")
            val _google = _data.getString("google")

            aRes["user.id"] = _userId
            aRes["user.name"] = _userName
            aRes["user.token"] = _userToken
            aRes["user.facebook"] = _facebook
            aRes["user.google"] = _google

            return 0


        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Email variant of bindWithPhone: the same argument checks plus validEmail, posted to the bind
     * endpoint, with the same five user.* entries on success.
     */
    fun bindWithEmail(aRes:MutableMap<String, Any?>?, aId:String?, aName:String?, aPwd:String?, aEmail:String?,
                      deviceId:String?):Int{


        if(null == aRes                     ||
            !HWUtil.validUserId(aId)          ||
            !HWUtil.validUser(aName)          ||
            !HWUtil.validPassword(aPwd)       ||
            !HWUtil.validEmail(aEmail)
        )
            return ZRError.MOERROR_ARGS_ERROR

        val _vHost = loginHost
        val _vPort = loginPort
        val _appName = this.appName
        val _appKey = this.appKey
        val _vFmt = StringBuilder()
        _vFmt.append("app_name=").append(_appName)
        _vFmt.append("&app_key=").append(_appKey)
        _vFmt.append("&uid=").append(aId)
        _vFmt.append("&user=").append(aName)
        _vFmt.append("&password=").append(aPwd)
        _vFmt.append("&email=").append(aEmail)
        _vFmt.append("&device=").append(deviceId)
        _vFmt.append("&sign=")
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/phone/new/bind", "", _parameter)

        if (null == _response || _response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            val _desc = _vJSON.getString("error")

            if (0 != _code) {
                aRes["code"] = _code
                aRes["message"] = _desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val _data = _vJSON.getJSONObject("data")
            val _userId = _data.getString("uid")
            val _userName = _data.getString("name")
            val _userToken = _data.getString("token")
            val _facebook = _data.getString("facebook")
            val _google = _data.getString("google")

            aRes["user.id"] = _userId
            aRes["user.name"] = _userName
            aRes["user.token"] = _userToken
            aRes["user.facebook"] = _facebook
            aRes["user.google"] = _google

            return 0


        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }


    }

    //-- account
    fun login(aRes:MutableMap<String, Any?>?, aName:String?, aPwd:String?, deviceId:String?):Int{

        // Password login. Name and password must pass the HWUtil checks. The query goes to the
        // same endpoint as loginWithToken, carrying a password instead of a token, and success
        // yields user.id, user.name and user.token.
        if(null == aRes                 ||
            !HWUtil.validUser(aName)      ||
            !HWUtil.validPassword(aPwd)
        )
            return ZRError.MOERROR_ARGS_ERROR

        val _vHost = loginHost
        val _vPort = loginPort
        val _appName = this.appName
        val _vFmt = StringBuilder()
        _vFmt.append("account=").append(aName)
        _vFmt.append("&password=").append(aPwd)
        _vFmt.append("&appId=").append(_appName)
        _vFmt.append("&device=").append(deviceId)
        _vFmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val _parameter = _vFmt.toString()

        val _response = HWUtil.http_request("POST", true, _vHost, _vPort, "/platform/phone/new/login", "", _parameter)

        if(null == _response || _response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val _vJSON = JSONObject(_response)
            var _code = _vJSON.getInt("ret")
            val _desc = _vJSON.getString("error")

            if (0 != _code){
                aRes["code"] = _code
                aRes["message"] = _desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val _data = _vJSON.getJSONObject("data")

            val _userId = _data.getString("uid")
            val _userName = _data.getString("account")
            val _userToken = _data.getString("token")
            aRes["user.id"] = _userId
            aRes["user.name"] = _userName
            aRes["user.token"] = _userToken

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Device-based visitor login, which requires a non-empty aDevice. Besides the user.* entries,
     * it may add the bound account and the third-party account type when the reply carries
     * non-empty values for them.
     */
    fun guest(aRes:MutableMap<String, Any?>?, aDevice:String?):Int{

        if(null == aRes)
            return ZRError.MOERROR_ARGS_ERROR

        if(null == aDevice || aDevice.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val host = loginHost
        val port = loginPort
        val app = this.appName
        val fmt = StringBuilder()
        fmt.append("devicesn=").append(aDevice)
        fmt.append("&appId=").append(app)
        // The os value is fixed to android for every visitor request.
        fmt.append("&os=android")
        fmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = fmt.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/phone/new/visitor", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)
            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            // This is the top-level account, separate from data.account. It is read before data,
            // so a reply missing it throws before any entry is written.
            val bindAccount = vJSON.getString("account")

            val data = vJSON.getJSONObject("data")

            val userId = data.getString("uid")
            val userName = data.getString("account")
            val userToken = data.getString("token")
            aRes["user.id"] = userId
            aRes["user.name"] = userName
            aRes["user.token"] = userToken

            // Only a non-empty top-level account is copied, under arg.user.bindaccount.
            if (bindAccount != null && bindAccount.isNotEmpty()) {
                aRes["arg.user.bindaccount"] = bindAccount
            }

            // thirdType is read after the user.* entries are stored, so a reply without it returns
            // the data error yet leaves those entries in aRes.
            val thirdAccountType = vJSON.getString("thirdType")
            if (thirdAccountType != null && thirdAccountType.isNotEmpty()) {
                aRes["arg.user.bind.third.account.type"] = thirdAccountType
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Third-party login with an id and access token under type facebook. All three strings must be
     * non-null and non-empty. The reply is handled exactly as in guest.
     */
    fun facebook(aRes:MutableMap<String, Any?>?, aDevice:String?, aFBID:String?, aFBToken:String?):Int{

        if(null == aRes)
            return ZRError.MOERROR_ARGS_ERROR

        if(null == aDevice || aDevice.isEmpty() || null == aFBID || aFBID.isEmpty() || null == aFBToken || aFBToken.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val host = loginHost
        val port = loginPort
        val app = this.appName
        val fmt = StringBuilder()
        fmt.append("&appId=").append(app)
        fmt.append("&type=facebook")
        fmt.append("&thirdlibid=").append(aFBID)
        fmt.append("&accesstoken=").append(aFBToken)
        fmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = fmt.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/phone/new/thirdlogin", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)
            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val bindAccount = vJSON.getString("account")

            val data = vJSON.getJSONObject("data")

            val userId = data.getString("uid")
            val userName = data.getString("account")
            val userToken = data.getString("token")
            aRes["user.id"] = userId
            aRes["user.name"] = userName
            aRes["user.token"] = userToken

            if (bindAccount != null && bindAccount.isNotEmpty()) {
                aRes["arg.user.bindaccount"] = bindAccount
            }

            val thirdAccountType = vJSON.getString("thirdType")
            if (thirdAccountType != null && thirdAccountType.isNotEmpty()) {
                aRes["arg.user.bind.third.account.type"] = thirdAccountType
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * The same thirdlogin call as facebook, with type google and no access token. It never reads
     * thirdType, so arg.user.bind.third.account.type is never set by this method.
     */
    fun google(aRes:MutableMap<String, Any?>?, aGID:String?):Int{

        if(null == aRes)
            return ZRError.MOERROR_ARGS_ERROR

        if(null == aGID || aGID.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val host = loginHost
        val port = loginPort
        val app = this.appName
        val fmt = StringBuilder()
        fmt.append("&appId=").append(app)
        fmt.append("&type=google")
        fmt.append("&thirdlibid=").append(aGID)
        fmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = fmt.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/phone/new/thirdlogin", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)
            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val bindAccount = vJSON.getString("account")

            val data = vJSON.getJSONObject("data")

            val userId = data.getString("uid")
            val userName = data.getString("account")
            val userToken = data.getString("token")
            aRes["user.id"] = userId
            aRes["user.name"] = userName
            aRes["user.token"] = userToken

            if (bindAccount != null && bindAccount.isNotEmpty()) {
                aRes["arg.user.bindaccount"] = bindAccount
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }
    
    /**
     * Links a Google id to the user named by userId and userToken through bindVisitor. Only aRes
     * and aGID are checked before sending, and the reply is handled as in guest.
     */
    fun bindGoogleAccount(aRes:MutableMap<String, Any?>?, userId: String?, userToken: String?, aGID:String?):Int{

        if(null == aRes)
            return ZRError.MOERROR_ARGS_ERROR

        if(null == aGID || aGID.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val host = loginHost
        val port = loginPort
        val app = this.appName
        val fmt = StringBuilder()
        fmt.append("&user_id=").append(userId)
        fmt.append("&token=").append(userToken)
        fmt.append("&appId=").append(app)
        fmt.append("&third_type=google")
        fmt.append("&third_id=").append(aGID)
        fmt.append("&third_token=")
        fmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = fmt.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/phone/new/bindVisitor", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)
            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val bindAccount = vJSON.getString("account")

            val data = vJSON.getJSONObject("data")

            // This local userId shadows the parameter of the same name; from here on, userId means
            // the uid returned by the server.
            val userId = data.getString("uid")
            val userName = data.getString("account")
            val userToken = data.getString("token")
            aRes["user.id"] = userId
            aRes["user.name"] = userName
            aRes["user.token"] = userToken

            if (bindAccount != null && bindAccount.isNotEmpty()) {
                aRes["arg.user.bindaccount"] = bindAccount
            }

            val thirdAccountType = vJSON.getString("thirdType")
            if (thirdAccountType != null && thirdAccountType.isNotEmpty()) {
                aRes["arg.user.bind.third.account.type"] = thirdAccountType
            }
            
            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Re-authenticates a stored LTUser by its name and token against the same endpoint as login. A
     * null map or user returns the argument error before any request is made.
     */
    fun loginWithToken(aRes:MutableMap<String, Any?>?, aUser:LTUser?):Int{

        if(null == aRes || null == aUser)
            return ZRError.MOERROR_ARGS_ERROR


        val host = loginHost
        val port = loginPort
        val app = this.appName
        val fmt = StringBuilder()
        fmt.append("account=").append(aUser.name)
        fmt.append("&token=").append(aUser.token)
        fmt.append("&appId=").append(app)
        fmt.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = fmt.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/phone/new/login", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)
            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code) {
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            val data = vJSON.getJSONObject("data")

            val userId = data.getString("uid")
            val userName = data.getString("account")
            val userToken = data.getString("token")
            aRes["user.id"] = userId
            aRes["user.name"] = userName
            aRes["user.token"] = userToken

            // Unlike guest, account and thirdType are read after the user.* entries are written,
            // so a reply missing either returns the data error with those entries already in aRes.
            val bindAccount = vJSON.getString("account")
            if (bindAccount != null && bindAccount.isNotEmpty()) {
                aRes["arg.user.bindaccount"] = bindAccount
            }

            val thirdAccountType = vJSON.getString("thirdType")
            if (thirdAccountType != null && thirdAccountType.isNotEmpty()) {
                aRes["arg.user.bind.third.account.type"] = thirdAccountType
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    //-- product

    fun productList(aRes:HashMap<String, Any?>, aProductName:String?, aLocale:String?):Int{

        // This method takes a non-null HashMap and posts to the platform host. aProductName must
        // be non-null but may be empty; aLocale must be non-empty.
        if(null == aProductName || null == aLocale || aLocale.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val host = ptHost
        val port = ptPort
        val app = this.appName
        // Built by plain concatenation, without the gameSuffix parameter that requestProducts
        // adds.
        val parameter = "app=" + app + "&locale=" + aLocale + "&name=" + aProductName

        val response = HWUtil.http_request("POST", true, host, port, "/mproduct/plist", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)

            // This endpoint reports status under r and d instead of ret and error.
            var code = vJSON.getInt("r")
            val desc = vJSON.getString("d")

            // products is read before the status check, so every reply, failing or not, must
            // contain it, or the method returns the data error.
            val products = vJSON.getJSONArray("products")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            if(null != products){

                val count = products.length()
                // The array is sized to the reply and filled in order. A bad element aborts the
                // loop with the data error, and aRes then gets no products entry.
                val list = arrayOfNulls<BKProduct>(count)

                var index = 0
                while (index < count) {
                    val element = products.getJSONObject(index)
                    val id = element.getString("id")
                    val name = element.getString("name")
                    val channel = element.getString("channel")
                    val locale = element.getString("locale")
                    val title = element.getString("title")
                    val description = element.getString("desc")
                    val price = element.getString("pri")
                    val currencyCode = element.getString("curCode")
                    val currencySymbol = element.getString("curSym")
                    // getLong throws when priAM cannot be read as a number, and that ends the
                    // whole parse.
                    val priceMicros = element.getLong("priAM")
                    list[index] = BKProduct(name, channel, locale, title, description, price, currencyCode, currencySymbol, priceMicros, id)
                    index++
                }

                aRes["products"] = list
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Fetches the product catalogue for the given channels, and optionally for given names, from
     * the platform host. The plugin's user must be non-null, though no user field is sent. On
     * success aRes gets modified and products, the latter as a BKProduct array.
     */
    fun requestProducts(aAppin:Plugin, aRes:MutableMap<String, Any?>?, aChannels:Array<String>?, aLocale:String?,
                        aNames:Array<String>?, aModified:String?):Int{

        if(null == aRes || null == aChannels || null == aLocale || aLocale.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val user = aAppin.user

        if(null == user)
            return ZRError.MOERROR_ARGS_ERROR


        val host = ptHost
        val port = ptPort
        val app = this.appName


        val sb = StringBuilder()
        sb.append("appId=")
        sb.append(app)
        sb.append("&locale=")
        sb.append(aLocale)
        sb.append("&channel=")

        // Channels are comma-joined without encoding: [a, b] gives channel=a,b, and an empty array
        // gives an empty channel value.
        for (index in aChannels.indices) {
            if (index > 0) {
                sb.append(',')
            }
            sb.append(aChannels[index])
        }

        sb.append("&names=")

        // A null names array leaves names= with no value; otherwise the names are comma-joined
        // like the channels.
        if (null != aNames) {
            for (index in aNames.indices) {
                if (index > 0) {
                    sb.append(',')
                }
                sb.append(aNames[index])
            }
        }

        sb.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = sb.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/config/b", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")
            // modified, data and data.products are all read before the ret check, so a failing
            // reply that lacks any of them yields the data error instead of the server error.
            val modified = vJSON.getString("modified")
            val data = vJSON.getJSONObject("data")
            val products = data.getJSONArray("products")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            if (null != products) {

                val count = products.length()
                val list = arrayOfNulls<BKProduct>(count)

                var index = 0
                while (index < count) {
                    val element = products.getJSONObject(index)
                    val id = element.getString("productId")
                    val name = element.getString("productName")
                    val channel = element.getString("productChannelName")
                    val locale = element.getString("localeCode")
                    val title = element.getString("title")
                    val description = element.getString("description")
                    val currencyCode = element.getString("currencyCode")
                    val price = element.getString("pri")
                    val currencySymbol = element.getString("currencySymbol")
                    val priceMicros = element.getLong("priMillion")

                    // The constructor's argument order differs from the read order: price comes
                    // before currencyCode, and id is last.
                    list[index] = BKProduct(name, channel, locale, title, description, price, currencyCode, currencySymbol, priceMicros, id)
                    index++
                }

                aRes["modified"] = modified
                aRes["products"] = list
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Parses the product reply held by WSRBEU.shared().getProductsInfor() instead of calling the
     * server. It applies the same argument checks and writes the same output keys as
     * requestProducts. A missing or empty cached reply returns the network error code even though
     * no request is made.
     */
    fun requestProductsJsonCached(aAppin:Plugin, aRes:MutableMap<String, Any?>?, aChannels:Array<String>?, aLocale:String?,
                                  aNames:Array<String>?, aModified:String?):Int{

        if(null == aRes || null == aChannels || null == aLocale || aLocale.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val user = aAppin.user

        if(null == user)
            return ZRError.MOERROR_ARGS_ERROR


        WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        val productsInfor = WSRBEU.shared().getProductsInfor()
        if(null == productsInfor || productsInfor.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            // The cached text must have the same shape as a live reply: ret, error, modified and
            // data.products, with products using the same keys as requestProducts.
            val vJSON = JSONObject(productsInfor)

            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")
            val modified = vJSON.getString("modified")
            val data = vJSON.getJSONObject("data")
            val products = data.getJSONArray("products")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            if (null != products) {

                val count = products.length()
                val list = arrayOfNulls<BKProduct>(count)

                var index = 0
                while (index < count) {
                    val element = products.getJSONObject(index)
                    val id = element.getString("productId")
                    val name = element.getString("productName")
                    val channel = element.getString("productChannelName")
                    val locale = element.getString("localeCode")
                    val title = element.getString("title")
                    val description = element.getString("description")
                    val currencyCode = element.getString("currencyCode")
                    val price = element.getString("pri")
                    val currencySymbol = element.getString("currencySymbol")
                    val priceMicros = element.getLong("priMillion")

                    list[index] = BKProduct(name, channel, locale, title, description, price, currencyCode, currencySymbol, priceMicros, id)
                    index++
                }

                aRes["modified"] = modified
                aRes["products"] = list
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Posts the same channel and names query as requestProducts, without gameSuffix, to a
     * different endpoint. It builds DLProductInfor entries from the old price, new price and
     * product name. On success aRes gets only products, with no modified value.
     */
    fun requestDiscountProducts(aAppin: Plugin, aRes: MutableMap<String, Any?>?, aChannels: Array<String>?, aLocale: String?,
                        aNames:Array<String>?, aModified:String?):Int{

        if(null == aRes || null == aChannels || null == aLocale || aLocale.isEmpty())
            return ZRError.MOERROR_ARGS_ERROR


        val user = aAppin.user

        if(null == user)
            return ZRError.MOERROR_ARGS_ERROR


        val host = ptHost
        val port = ptPort
        val app = this.appName


        val sb = StringBuilder()
        sb.append("appId=")
        sb.append(app)
        sb.append("&locale=")
        sb.append(aLocale)
        sb.append("&channel=")

        for (index in aChannels.indices) {
            if (index > 0) {
                sb.append(',')
            }
            sb.append(aChannels[index])
        }

        sb.append("&names=")

        if (null != aNames) {
            for (index in aNames.indices) {
                if (index > 0) {
                    sb.append(',')
                }
                sb.append(aNames[index])
            }
        }

        val parameter = sb.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/config/a", "", parameter)

        if(null == response || response.isEmpty())
            return ZRError.MOERROR_NETWORK_ERROR

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")
            // data and products must exist even when ret is non-zero, since both are read before
            // the check.
            val data = vJSON.getJSONObject("data")
            val products = data.getJSONArray("products")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return ZRError.MOERROR_SERVER_RET_ERROR
            }

            if (null != products) {

                val count = products.length()
                val list = arrayOfNulls<DLProductInfor>(count)

                var index = 0
                while (index < count) {
                    val element = products.getJSONObject(index)
                    val priOld = element.getString("priOld")
                    val priNew = element.getString("priNew")
                    val name = element.getString("productName")

                    list[index] = DLProductInfor(priOld, priNew, name)
                    index++
                }

                aRes["products"] = list
            }

            return 0

        } catch (e: JSONException) {
            return ZRError.MOERROR_DATA_ERROR
        }

    }

    /**
     * Asks the login server about a user's qualification, taking the user id from aParam under
     * userid. From here on the methods return literal codes that match those in the class comment.
     * On success aRes gets hasRecord as the raw integer, along with code 0.
     */
    fun getPttRecord(aRes:MutableMap<String, Any?>?, aParam:Map<String, String>?):Int{

        if(null == aRes || null == aParam)
            return 100103


        val host = loginHost
        val port = loginPort
        // A missing userid entry gives null, which StringBuffer appends as the text null.
        val userId = aParam["userid"]
        val sb = StringBuffer()
        sb.append("appId=")
            .append(appName)
            .append("&userid=")
            .append(userId)
            .append("&gameSuffix=")
            .append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = sb.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/config/checkUserQualification", "", parameter)

        if(null == response || response.isEmpty())
            return 100100

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            // isHaveQualification is read before the ret check, so it is required even in a
            // failing reply.
            val qualification = vJSON.getInt("isHaveQualification")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return 500200
            }

            aRes["hasRecord"] = qualification
            aRes["code"] = code

            return 0

        } catch (e: JSONException) {
            return 100101
        }

    }

    /**
     * Sends the user id, locale, version name and package name from aParam, and turns the reply
     * into a boolean status. aParam is non-nullable, and any entry missing from it is appended as
     * the text null.
     */
    fun getUserInforTipStatus(aRes:MutableMap<String, Any?>?, aParam:HashMap<String, String>):Int{

        if(null == aRes)
            return 100103


        val host = loginHost
        val port = loginPort
        val userId = aParam["userid"]
        val locale = aParam["locale"]
        val verName = aParam["verName"]
        val packageName = aParam["packageName"]
        val sb = StringBuffer()
        sb.append("appId=")
            .append(appName)
            .append("&userId=")
            .append(userId)
            .append("&locale=")
            .append(locale)
            .append("&verName=")
            .append(verName)
            .append("&packageName=")
            .append(packageName)
            .append("&gameSuffix=")
            .append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = sb.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/config/checkUserQualificationUpdate", "", parameter)

        if(null == response || response.isEmpty())
            return 100100

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return 500200
            }

            val aString = vJSON.getString("aString")
            // status is true only when aString equals this exact literal; any other value,
            // including one that differs only in case, gives false.
            if ("babba" == aString) {
                aRes["status"] = true
            } else {
                aRes["status"] = false
            }
            aRes["code"] = code

            return 0

        } catch (e: JSONException) {
            return 100101
        }

    }

    /**
     * Posts role, server, locale and user id from aParam to the common activity endpoint with a
     * fixed activityId. Success writes nothing to aRes; failure writes code and message.
     */
    fun sendPreRegistrationRewards(aRes:MutableMap<String, Any?>?, aParam:HashMap<String, String>):Int{

        if(null == aRes)
            return 100103


        val host = loginHost
        val port = loginPort
        val userId = aParam["userid"]
        val role = aParam.get("role")
        val server = aParam.get("server")
        val locale = aParam.get("locale")
        val sb = StringBuffer()
        sb.append("appId=")
            .append(appName)
            .append("&gameuserid=")
            .append(role)
            .append("&serverid=")
            .append(server)
            .append("&locale=")
            .append(locale)
            .append("&userid=")
            .append(userId)
            .append("&activityId=4")
            .append("&gameSuffix=")
            .append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = sb.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/activity/commonActivity", "", parameter)

        if(null == response || response.isEmpty())
            return 100100

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")

            if (0 != code){
                aRes["code"] = code
                aRes["message"] = desc
                return 500200
            }

            return 0

        } catch (e: JSONException) {
            return 100101
        }

    }

    /**
     * Registers an order on the platform host. On success the order object itself is updated with
     * the server's orderId and sandbox flag, and aRes is left untouched.
     */
    fun createOrder(aRes:MutableMap<String, Any?>?, aOrder:LVOrder?):Int{

        if(null == aRes || null == aOrder)
            return 100103


        val host = ptHost
        val port = ptPort
        // The query is whatever the order's own toPostString produces, with no appId or gameSuffix
        // added here.
        val parameter = aOrder.toPostString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/a/d", "", parameter)

        if(null == response || response.isEmpty())
            return 100100

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            // error, orderId and isTest are all read before the ret check, so a failing reply
            // missing any of them returns 100101 rather than 500200.
            vJSON.getString("error")
            val ID = vJSON.getString("orderId")
            val isTest = vJSON.getInt("isTest")

            if (0 != code){
                aRes["code"] = code
                // Only code is written on failure; this method records no message.
                return 500200
            }

            aOrder.id = ID
            // isSandbox is set only when isTest is 1; any other value leaves the order's existing
            // flag as it was.
            if (1 == isTest) {
                aOrder.isSandbox = true
            }

            return 0

        } catch (e: JSONException) {
            return 100101
        }

    }

    /**
     * Uses aRes as both input and output. arg.channel and arg.order must be String entries, every
     * other String entry is forwarded to the server, and reply errors are written back into the
     * same map.
     */
    fun completeOrder(aRes:MutableMap<String, Any?>):Int{

        val channelArg = aRes["arg.channel"]
        if(null == channelArg || channelArg !is String)
            return 100103
        val channel = channelArg as String

        val orderArg = aRes["arg.order"]
        if(null == orderArg || orderArg !is String)
            return 100103
        val order = orderArg as String


        val host = ptHost
        val port = ptPort
        val app = this.appName
        val sb = StringBuilder()
        sb.append("appId=")
        sb.append(app)
        sb.append("&channel=")
        sb.append(channel)
        sb.append("&orderId=")
        sb.append(order)

        // forward every other string argument as an extra parameter
        for (entry in aRes.entries) {
            // For example, a map holding arg.channel c, arg.order o and token t produces appId,
            // then channel=c&orderId=o, then &token= with t passed through encodeURL. Extras
            // follow the map's iteration order.
            val key = entry.key
            val value = entry.value

            // Keys are appended raw, and only values pass through HWUtil.encodeURL; channel and
            // order above are not encoded. Non-string values such as an Int code are skipped, but
            // a String message left in the map by an earlier failed call would be sent.
            if ("arg.channel" != key && "arg.order" != key) {
                if (null != value && value is String) {
                    sb.append('&').append(key).append('=').append(HWUtil.encodeURL(value))
                }
            }
        }

        sb.append("&gameSuffix=").append(WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: "")

        val parameter = sb.toString()

        val response = HWUtil.http_request("POST", true, host, port, "/platform/a/e", "", parameter)

        if (null == response || response.isEmpty())
            return 100100

        try {
            val vJSON = JSONObject(response)

            var code = vJSON.getInt("ret")
            val desc = vJSON.getString("error")
            // orderId is read only so that its absence throws; a reply without it returns 100101.
            vJSON.getString("orderId")

            if (0 != code) {
                aRes["code"] = code
                aRes["message"] = desc
                return 500200
            }

            return 0

        } catch (e: JSONException) {
            return 100101
        }

    }

}
