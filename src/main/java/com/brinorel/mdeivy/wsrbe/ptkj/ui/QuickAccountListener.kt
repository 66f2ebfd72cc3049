/*
 * Declares one callback that receives a completed result as a String-keyed map.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

interface QuickAccountListener {
    fun quickAccountRquestComplete(aMap: Map<String, Any>)
}
