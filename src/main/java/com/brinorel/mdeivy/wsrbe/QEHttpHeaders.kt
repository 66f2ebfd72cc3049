/*
 * Holds version, device and package identifiers in one shared instance and renders them as a query
 * string of key=value pairs joined by &.
 */
package com.brinorel.mdeivy.wsrbe

import kotlin.jvm.JvmStatic

class QEHttpHeaders
{
    @JvmField var versionName : String? = null;
    @JvmField var versionCode : String? = null
    @JvmField var deviceID    : String? = null
    @JvmField var pname       : String? = null
    // Java callers read this through getmPlatform().
    @get:JvmName("getmPlatform")
    val mPlatform   : String = "android"

    override fun toString(): String
    {
        // A null field prints as the text null, and mPlatform appears twice; for example, with
        // deviceID d1 and no other fields set, the result begins device=d1&packagename=null.
        val sb = StringBuffer("device=")
            .append(this.deviceID)
            .append("&packagename=")
            .append(this.pname)
            .append("&verno=")//version name
            .append(this.versionName)
            .append("&buildno=")//version code
            .append(this.versionCode)
            .append("&devicetype=")
            .append(this.mPlatform)
            .append("&platform=")
            .append(this.mPlatform)
        return sb.toString()
    }

    companion object {
        /**
         * Created eagerly, and every instance() call returns this same object, so fields set by
         * one caller are seen by all.
         */
        private val gInstance = QEHttpHeaders()
        @JvmStatic fun instance(): QEHttpHeaders {
            return gInstance
        }
    }
}
