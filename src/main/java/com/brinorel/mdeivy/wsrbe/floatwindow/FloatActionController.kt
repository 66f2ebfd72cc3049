package com.brinorel.mdeivy.wsrbe.floatwindow

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager

import com.brinorel.mdeivy.wsrbe.floatwindow.view.FloatLayout

/**
 * Shows and removes the one float window (a FloatLayout) as an overlay of the application, so it
 * stays while the game switches activities.
 */
class FloatActionController private constructor() {

    private var mFloatLayout: FloatLayout? = null
    private var mWindowManager: WindowManager? = null

    /**
     * Adds the float window at the top left corner; when it is already shown only the listener
     * changes. Throws (WindowManager.BadTokenException or SecurityException) when the app may not
     * draw overlays; nothing is kept then, so a later call tries again.
     */
    @Suppress("DEPRECATION") // TYPE_PHONE, the overlay type before API 26
    fun startMonkServer(aActivity: Activity, aListener: FloatWindowListener) {
        val shown = mFloatLayout
        if (shown != null) {
            shown.setFloatWindowListener(aListener)
            return
        }
        val context = aActivity.applicationContext
        // The one-argument constructor also reads the screen size the drag snaps to.
        val layout = FloatLayout(context)
        val params = WindowManager.LayoutParams()
        params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        params.format = PixelFormat.RGBA_8888
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // FloatLayout sets x and y from the screen's left and top edges.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.x = 0
        params.y = 0
        layout.setParams(params)
        layout.setFloatWindowListener(aListener)
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        manager.addView(layout, params)
        mFloatLayout = layout
        mWindowManager = manager
    }

    /**
     * Removes the float window if it is shown.
     */
    fun stopMonkServer(aActivity: Activity) {
        val layout = mFloatLayout ?: return
        mFloatLayout = null
        layout.setFloatWindowListener(null)
        mWindowManager?.removeView(layout)
        mWindowManager = null
    }

    companion object {
        private val gInstance = FloatActionController()

        @JvmStatic
        fun sharedInstance(): FloatActionController {
            return gInstance
        }
    }
}
