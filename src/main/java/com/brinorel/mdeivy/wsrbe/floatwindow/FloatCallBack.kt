/*
 * Declares calls to show or hide a float window and update its obtained number.
 */
package com.brinorel.mdeivy.wsrbe.floatwindow

interface FloatCallBack {
    fun show()
    fun hide()
    fun setObtainNumber(number: Int)
    fun guideUser(type: Int)
    fun addObtainNumer()
}
