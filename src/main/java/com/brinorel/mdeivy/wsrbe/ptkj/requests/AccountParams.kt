package com.brinorel.mdeivy.wsrbe.ptkj.requests

import com.brinorel.mdeivy.wsrbe.WSRBEU

/**
 * The fields every account request sends: the app id, the account name and the
 * game suffix.
 */
internal fun accountParams(aAccount: String?): HashMap<String, String> {
    val params = HashMap<String, String>()
    params["appId"] = WSRBEU.shared().getValue("mosdk_morlia_app_id") ?: ""
    params["account"] = aAccount ?: ""
    params["gameSuffix"] = WSRBEU.shared().getValue("mosdk_morlia_app_suffix") ?: ""
    return params
}

/** Adds a phone number and its area code; "+82" is sent as "82". */
internal fun HashMap<String, String>.phone(aPhoneNumber: String, aAreaCode: String): HashMap<String, String> {
    this["phoneNumber"] = aPhoneNumber
    this["areaCode"] = if (aAreaCode.startsWith("+")) aAreaCode.substring(1) else aAreaCode
    return this
}
