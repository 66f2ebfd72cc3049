/*
 * Holds a log tag, a 62-character pool of letters and digits, and one shared Random. The info,
 * warning and error overloads take either plain text or a format string with arguments, and each
 * one returns at once when the resulting text is null or empty. randomString and getRandomString
 * draw characters from the pool using the shared Random.
 */
package com.brinorel.mdeivy.wsrbe

import java.util.Random

object KHLog {
    const val TAG = "MOSDK"
    const val allChars = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890"
    private val numberRandom = Random()
    private const val isDebugTest = false

    @JvmStatic
    fun info(aText: String?) {
        if (aText.isNullOrEmpty()) {
            return
        }
    }

    @JvmStatic
    fun info(aFmt: String?, vararg aArgs: Any) {
        var msg: String? = null
        try {
            // A null format, or one that does not match its arguments, throws; the catch leaves
            // msg null, so the check below returns.
            msg = aFmt!!.format(*aArgs)
        } catch (e: Exception) {
        }
        if (msg.isNullOrEmpty() == true) {
            return
        }
    }

    @JvmStatic
    fun warning(aText: String?) {
        if (aText.isNullOrEmpty()) {
            return
        }
    }

    @JvmStatic
    fun warning(aFmt: String?, vararg aArgs: Any) {
        var msg: String? = null
        try {
            msg = aFmt!!.format(*aArgs)
        } catch (e: Exception) {
        }
        if (msg.isNullOrEmpty() == true) {
            return
        }

        val enable = WSRBEU.shared().isSdkLogEnable
    }

    @JvmStatic
    fun error(aText: String?) {
        if (aText.isNullOrEmpty()) {
            return
        }
    }

    @JvmStatic
    fun error(aFmt: String?, vararg aArgs: Any) {
        var msg: String? = null
        try {
            msg = aFmt!!.format(*aArgs)
        } catch (e: Exception) {
        }
        if (msg.isNullOrEmpty() == true) {
            return
        }

        val enable = WSRBEU.shared().isSdkLogEnable
    }

    private fun getRandomString(): String {
        val iLength = numberRandom.nextInt(30)

        // Raises lengths below 10 to 10, so the result is 10 to 29 pool characters between two
        // spaces.
        val length = if (iLength > 10) iLength else 10
        val sb = StringBuffer()
        sb.append(" ")
        for (i in 0..length - 1) {
            sb.append(allChars[numberRandom.nextInt(allChars.length)])
        }
        sb.append(" ")
        return sb.toString()
    }

    /**
     * 生成随机串
     */
    fun randomString(length: Int): String {
        val sb = StringBuffer()
        for (i in 0..length - 1) {
            sb.append(allChars[numberRandom.nextInt(allChars.length)])
        }
        return sb.toString()
    }
}
