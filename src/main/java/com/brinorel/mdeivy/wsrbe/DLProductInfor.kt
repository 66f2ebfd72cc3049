/*
 * Holds three strings, exposed to Java through getters named getmOP, getmDP and getmInforId;
 * toString prints them under the HYDiscountProductInfor label.
 */
package com.brinorel.mdeivy.wsrbe

class DLProductInfor(@get:JvmName("getmOP") val mOP: String, @get:JvmName("getmDP") val mDP: String, @get:JvmName("getmInforId") val mInforId: String) {
    override fun toString(): String {
        return "HYDiscountProductInfor{" +
                "mOP='" + mOP + '\''.toString() +
                ", mDP='" + mDP + '\''.toString() +
                ", mInforId='" + mInforId + '\''.toString() +
                '}'.toString()
    }
}
