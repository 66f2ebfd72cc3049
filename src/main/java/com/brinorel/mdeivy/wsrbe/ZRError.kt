/*
 * Carries an SDK failure as a numeric code plus a message. The known codes are kept as constants,
 * grouped by module, so callers and listeners can compare against them.
 */
package com.brinorel.mdeivy.wsrbe

/**
 * Extends Error rather than Exception, so a catch of Exception will not catch it when it is
 * thrown.
 */
class ZRError(code: Int, aMessage: String?): Error() {
    val code: Int
    override val message: String

    init {
        this.code = code
        // A null message becomes empty, so message is never null.
        this.message = aMessage ?: ""
    }

    override fun toString(): String {
        // For code 300104 and message "order" this yields "MOError: 300104|order".
        return "MOError: " + this.code + "|" + this.message
    }

    companion object {
        // 框架错误码
        const val MOERROR_OK: Int = 0
        const val MOERROR_NETWORK_ERROR: Int = 100100
        const val MOERROR_DATA_ERROR: Int = 100101
        const val MOERROR_INTERNAL_ERROR: Int = 100102
        const val MOERROR_ARGS_ERROR: Int = 100103
        const val MOERROR_CLIENT_ERROR: Int = 100104
        const val MOERROR_UI_RESP_ERROR: Int = 100105
        const val MOERROR_NETWORK_NO_RESPONSE_ERROR: Int = 100106
        // 用户模块错误码
        const val MOERROR_USER_NO_LOGIN: Int = 200100
        const val MOERROR_USER_RE_LOGIN: Int = 200101
        const val MOERROR_AUTH_FAIL: Int = 200102
        const val MOERROR_TOKEN_CANCELLED: Int = 200103
        const val MOERROR_TOKEN_INVALID: Int = 200104
        const val MOERROR_TOKEN_EXPIRED: Int = 200105
        // 内购模块错误码
        const val MOERROR_PRODUCT_INVALID: Int = 300100
        const val MOERROR_REQUEST_PRODUCTS_FAIL: Int = 300101
        const val MOERROR_IAP_IS_DISABLED: Int = 300102
        const val MOERROR_PROCESSING_ptMENTS: Int = 300103
        const val MOERROR_CREATE_ORDER_FAIL: Int = 300104
        const val MOERROR_COMPLETE_ORDER_FAIL: Int = 300105
        const val MOERROR_BILLING_CANCELLED: Int = 300106
        const val MOERROR_BILLING_ERROR: Int = 300107
        const val MOERROR_GOOGLE_IAB_DISCONNECTED: Int = 300301
        const val MOERROR_GOOGLE_IAB_CANCELLED: Int = 300302
        const val MOERROR_GOOGLE_IAB_ERROR: Int = 300303
        const val MOERROR_E_INGAME_ERROR: Int = 300403
        const val MOERROR_E_MEMBER_ERROR: Int = 300404
        const val MOERROR_MOL_BILLING_ERROR: Int = 300407
        /**
         * ActivityRewardHttp.onParseJson checks for this code and then reads the server's own
         * "code" from the response map.
         */
        const val MOERROR_SERVER_RET_ERROR: Int = 500200
        const val MOERROR_GOOGLE_INVALID_IabHelper: Int = 600200
        private const val serialVersionUID = 1L
    }
}
