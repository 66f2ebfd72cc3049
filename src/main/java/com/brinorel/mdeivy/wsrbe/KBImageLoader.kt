package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

/**
 * Loads an image from a url on a worker thread (through the KHTransfer cache) and hands the
 * decoded Bitmap to the event listener on the UI thread. Status 0 is success; 1 means no url, 2 a
 * failed download, 3 an image that could not be decoded, each with a null Bitmap.
 */
class KBImageLoader(activity: Activity?) {

    interface imageLoaderEventListener {
        fun imageLoaderComplete(aStatus: Int, aBitmap: Bitmap?)
    }

    private val mActivity: Activity? = activity
    private var mEventListener: imageLoaderEventListener? = null

    fun setEventListener(aListener: imageLoaderEventListener?) {
        mEventListener = aListener
    }

    fun getEventListener(): imageLoaderEventListener? {
        return mEventListener
    }

    fun loadImage(aUrl: String?) {
        if (aUrl == null || aUrl.isEmpty()) {
            complete(STATUS_NO_URL, null)
            return
        }
        object : Thread() {
            override fun run() {
                val file = KHTransfer.load(mActivity, aUrl)
                if (file == null) {
                    complete(STATUS_DOWNLOAD_FAILED, null)
                    return
                }
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (bitmap == null) {
                    // A cached file that does not decode is dropped, so a later load fetches it anew.
                    file.delete()
                    complete(STATUS_DECODE_FAILED, null)
                    return
                }
                complete(STATUS_OK, bitmap)
            }
        }.start()
    }

    private fun complete(aStatus: Int, aBitmap: Bitmap?) {
        // Always posted, never called from inside loadImage. The listener is read when the answer
        // arrives, so it may be set after loadImage.
        Handler(Looper.getMainLooper()).post { mEventListener?.imageLoaderComplete(aStatus, aBitmap) }
    }

    companion object {
        const val STATUS_OK = 0
        const val STATUS_NO_URL = 1
        const val STATUS_DOWNLOAD_FAILED = 2
        const val STATUS_DECODE_FAILED = 3
    }
}
