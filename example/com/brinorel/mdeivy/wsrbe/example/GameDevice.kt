package com.brinorel.mdeivy.wsrbe.example

import android.app.Activity
import android.content.Context
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import platform.PlatformServer
import java.io.File
import java.io.FileOutputStream

/**
 * The phone the example game runs on under Robolectric: the game's signing certificate, the
 * platform server stand-in on this machine, and the player's hands (following the screens the SDK
 * opens, waiting for answers, taking a picture of the screen).
 */
object GameDevice {
    /** The example game's signing certificate; the platform stand-in knows its key hash. */
    private val CERTIFICATE = "wsrbe example signing certificate".toByteArray()

    fun server(): PlatformServer = PlatformServer.start(File("stubs/platform"))

    fun sign(context: Context) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .signatures = arrayOf(Signature(CERTIFICATE))
    }

    /** Starts the game as its launcher would, and waits until the SDK has reported its start. */
    fun start(): GameActivity {
        sign(RuntimeEnvironment.getApplication())
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        idleUntil("the SDK's init result") { game.heard.any { it.startsWith("init") } }
        return game
    }

    /**
     * Starts the game as its launcher would while the ad service has a splash ad, and returns it
     * with the ad's screen once that shows.
     */
    fun startBehindAd(): Pair<GameActivity, QWActivity> {
        sign(RuntimeEnvironment.getApplication())
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        var splash: Activity? = null
        idleUntil("the splash ad") { splash = follow(); splash != null }
        return game to splash as QWActivity
    }

    /** Runs the main looper, while the SDK's worker threads talk to the server, until [done]. */
    fun idleUntil(what: String, timeoutMillis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Opens the screen the last step started, as the system would, and returns it (or null). */
    fun follow(): Activity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Taps the view showing [text] on the activity's screen. */
    fun tap(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        if (found.isEmpty()) throw AssertionError("no \"$text\" on the screen")
        found[0].performClick()
    }

    /** Saves what the player sees: the activity with the dialogs shown over it. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        for (dialog in ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing) continue
            val view: View = dialog.window!!.decorView
            canvas.save()
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
