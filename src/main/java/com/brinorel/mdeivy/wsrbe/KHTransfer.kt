package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.brinorel.mdeivy.wsrbe.sc.MOAdInfo
import com.brinorel.mdeivy.wsrbe.sc.MOClient

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Transfer manager: cached downloads and ad requests. Each request runs on its own worker thread and
 * its answer is posted to the main thread. Downloads are kept in the app's cache dir, in the folder
 * "mosdk_transfer", under the MD5 hex of their url; the digest handed to listeners is the MD5 hex
 * (lower case) of the file.
 */
class KHTransfer {

    interface AdListener {
        fun adInfo(activity: Activity?, adInfo: MOAdInfo?)
    }

    interface StateListener {
        fun requested(context: Context?, url: String?, file: File?, digest: String?)
    }

    private val mHandler = Handler(Looper.getMainLooper())

    // url -> listeners waiting for that download. A url is fetched once however many ask for it.
    private val mDownloads = HashMap<String, MutableList<Pair<Context?, StateListener>>>()

    // ad space name -> the token of its pending request. Only the latest request of a name answers.
    private val mAdRequests = HashMap<String, Any>()

    fun init(platform: WSRBEU) {
        // Files left half written by an interrupted download are dropped. This runs before any
        // download starts, so no temporary file in use is removed.
        val dir = cacheDir(platform.getApplication()) ?: return
        dir.listFiles()?.forEach {
            if (it.name.endsWith(TMP_SUFFIX)) it.delete()
        }
    }

    fun destroy(platform: WSRBEU) {
        // Workers still running finish, but no answer reaches a listener any more.
        synchronized(mDownloads) { mDownloads.clear() }
        synchronized(mAdRequests) { mAdRequests.clear() }
    }

    /**
     * Downloads url into the cache, or takes the cached file, and answers listener on the main
     * thread with the file and its digest, or with a null file on failure. The flags are passed by
     * the callers as they are and not read here.
     */
    fun dld(context: Context?, url: String?, flags: Int, listener: StateListener?) {
        listener ?: return
        if (url == null || url.isEmpty()) {
            mHandler.post { listener.requested(context, url, null, null) }
            return
        }
        synchronized(mDownloads) {
            val waiting = mDownloads[url]
            if (waiting != null) {
                waiting.add(Pair(context, listener))
                return
            }
            mDownloads[url] = mutableListOf(Pair(context, listener))
        }
        object : Thread() {
            override fun run() {
                val file = load(context, url)
                val digest = if (file != null) fileDigest(file) else null
                mHandler.post {
                    // dldCancel or destroy may have removed the listeners meanwhile.
                    val waiting = synchronized(mDownloads) { mDownloads.remove(url) } ?: return@post
                    for ((ctx, l) in waiting) {
                        l.requested(ctx, url, file, digest)
                    }
                }
            }
        }.start()
    }

    /**
     * No answer reaches the listeners of url; the download itself still completes into the cache.
     */
    fun dldCancel(url: String?) {
        url ?: return
        synchronized(mDownloads) { mDownloads.remove(url) }
    }

    /**
     * Asks the ad service (MOClient.adInfo) for the ad of the space name, sized to the activity's
     * screen, on a worker thread, and answers listener on the main thread with the ad info, or null
     * when there is none or the request failed. A newer request for the same name replaces the
     * answer of an older one.
     */
    fun adInfo(activity: Activity?, name: String?, listener: AdListener?) {
        listener ?: return
        val context: Context? = activity?.applicationContext ?: WSRBEU.shared().getApplication()
        if (context == null || name == null || name.isEmpty()) {
            mHandler.post { listener.adInfo(activity, null) }
            return
        }
        val token = Any()
        synchronized(mAdRequests) { mAdRequests[name] = token }
        val metrics = (activity ?: context).resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        object : Thread() {
            override fun run() {
                val info = MOClient.adInfo(context, name, 0, width, height)
                mHandler.post {
                    val pending = synchronized(mAdRequests) {
                        if (mAdRequests[name] === token) mAdRequests.remove(name) else null
                    }
                    if (pending != null) {
                        listener.adInfo(activity, info)
                    }
                }
            }
        }.start()
    }

    /**
     * The pending answer of the ad space name is dropped.
     */
    fun adInfoCancel(name: String?) {
        name ?: return
        synchronized(mAdRequests) { mAdRequests.remove(name) }
    }

    companion object {
        private const val CACHE_DIR = "mosdk_transfer"
        private const val TMP_SUFFIX = ".tmp"

        /**
         * The cached file of url, if present and, when digest is given, matching it. With an empty
         * url the digest alone finds the file among the cached ones. The flags are not read.
         */
        @JvmStatic
        fun getFile(context: Context?, flags: Int, url: String?, digest: String?): File? {
            val dir = cacheDir(context) ?: return null
            if (url != null && url.isNotEmpty()) {
                val file = File(dir, name(url))
                if (!file.isFile) {
                    return null
                }
                if (digest == null || digest.isEmpty() || digest.equals(fileDigest(file), true)) {
                    return file
                }
                return null
            }
            if (digest == null || digest.isEmpty()) {
                return null
            }
            return dir.listFiles()?.firstOrNull {
                it.isFile && !it.name.endsWith(TMP_SUFFIX) && digest.equals(fileDigest(it), true)
            }
        }

        /**
         * Blocking (worker threads only): the cached file of url, downloaded first when it is not
         * cached yet; null on failure.
         */
        @JvmStatic
        fun load(context: Context?, url: String): File? {
            val dir = cacheDir(context) ?: return null
            val file = File(dir, name(url))
            if (file.isFile) {
                return file
            }
            var tmp: File? = null
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        return null
                    }
                    // Written to a temporary file first, so a cached file is always complete.
                    val part = File.createTempFile("dld", TMP_SUFFIX, dir)
                    tmp = part
                    conn.inputStream.use { input ->
                        FileOutputStream(part).use { output -> input.copyTo(output) }
                    }
                } finally {
                    conn.disconnect()
                }
                // Another worker may have cached the same url meanwhile.
                if (tmp!!.renameTo(file) || file.isFile) {
                    return file
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                tmp?.delete()
            }
            return null
        }

        private fun cacheDir(context: Context?): File? {
            val ctx = context ?: WSRBEU.shared().getApplication() ?: return null
            val dir = File(ctx.cacheDir, CACHE_DIR)
            if (!dir.isDirectory && !dir.mkdirs()) {
                return null
            }
            return dir
        }

        private fun name(url: String): String {
            val md = MessageDigest.getInstance("MD5")
            return hex(md.digest(url.toByteArray(Charsets.UTF_8)))
        }

        private fun fileDigest(file: File): String? {
            try {
                val md = MessageDigest.getInstance("MD5")
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        md.update(buffer, 0, n)
                    }
                }
                return hex(md.digest())
            } catch (e: Exception) {
                return null
            }
        }

        private fun hex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                sb.append(String.format("%02x", b.toInt() and 0xff))
            }
            return sb.toString()
        }
    }
}
