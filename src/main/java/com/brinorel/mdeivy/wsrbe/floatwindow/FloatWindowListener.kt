/*
 * Callbacks from a float window for item taps and for each step of appearing and disappearing.
 */
package com.brinorel.mdeivy.wsrbe.floatwindow

interface FloatWindowListener {
    fun didSelectItem(selectItem: Int, type: String?)
    fun floatWindowWillAppear()
    fun floatWindowWillDisappear()
    fun floatWindowDidAppear()
    fun floatWindowDidDisappear()
}
