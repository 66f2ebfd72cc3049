package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * A billing service registered with WSRBEU.setBillings. Results of products, purchases and
 * consumes go to its trade listener; the state listener hears each step start and end.
 */
interface KHBilling {
    interface StateListener {
        fun startRequestProducts(aBilling: KHBilling)
        fun endRequestingProducts(aBilling: KHBilling)
        fun startBuyProduct(aBilling: KHBilling)
        fun endBuyProduct(aBilling: KHBilling)
        fun startConsume(aBilling: KHBilling)
        fun endConsume(aBilling: KHBilling)
    }

    val isProcessptments: Boolean
    var tradeListener: QZTradeDelegate?

    fun canProcessptments(): Boolean

    fun requestProducts(aActivity: Activity?, aProducts: Array<BKProduct?>?)

    fun billingInit(aParams: Map<String?, Any?>?): Boolean

    fun billingActivityResult(aContext: Context?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean

    fun billingChannel(): String

    fun billingDestroy(aParams: Map<String?, Any?>?)

    fun setStateListener(aListener: StateListener?)

    fun getStateListener(): StateListener?

    fun billingName(): String

    fun purchase(aActivity: Activity?, aOrder: LVOrder?)

    fun consume()
}
