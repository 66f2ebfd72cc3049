/*
 * A floating button view, hosted in a WindowManager window, that the user can drag, snap to the
 * left or right screen edge, and tap to open a horizontal menu of items. The init block builds one
 * menu row per comma-separated type code read from the "mosdk_fw_types" value of WSRBEU, choosing
 * an icon and a title for each known code. onTouchEvent drives the rest: a drag moves the window
 * through the LayoutParams given to setParams, a release snaps it and sets menuOrientation, and a
 * short tap calls expandMenu or hideMenu, which lay out the button and menu by that orientation.
 * setParams must run before the first drag, because the move and release paths dereference
 * mWmParams with !!. Item clicks and menu show/hide steps are reported to the FloatWindowListener.
 */
package com.brinorel.mdeivy.wsrbe.floatwindow.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.floatwindow.FloatWindowListener
import com.brinorel.mdeivy.wsrbe.floatwindow.animation.FloatWindowMenuAnimation
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

import kotlin.math.ceil

class FloatLayout(private var mContext: Context, attrs: AttributeSet?) : FrameLayout(mContext, attrs) {

    private val mWindowManager: WindowManager by lazy { mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private val mFloatView: ImageView by lazy { findViewById(R.id.id_mosdk_floatwindow_btn) as ImageView }
    private val menu: LinearLayout by lazy { findViewById(R.id.id_mosdk_floatwindow_menu) as LinearLayout }

    /**
     * Side the menu opens toward. It is rewritten on each drag release and read by expandMenu, and
     * starts as the right-opening value.
     */
    private var menuOrientation: FloatWindowMenuAnimation.floatMenuOrientation = FloatWindowMenuAnimation.floatMenuOrientation.floatMenuOrientationRiht

    /**
     * Window params shared with the WindowManager. x and y are rewritten on move and release, then
     * pushed with updateViewLayout; the field stays null until setParams.
     */
    private var mWmParams: WindowManager.LayoutParams? = null

    /**
     * Finger position inside the view at ACTION_DOWN. Subtracting it from the raw screen position
     * keeps the window at the same offset under the finger while dragging.
     */
    private var mTouchStartX = 0f
    private var mTouchStartY = 0f
    private var isMenuExpanded: Boolean = false
    /**
     * Set once a move passes the threshold. ACTION_UP uses it to tell a drag from a tap.
     */
    private var isMoving : Boolean = false

    private var floatWindowListener: FloatWindowListener? = null

    /**
     * Null when the stored value is missing or empty. Otherwise it holds the split codes, and each
     * code's position becomes the index passed to didSelectItem.
     */
    private var typesArray: Array<String>? = null

    /**
     * Real display size in pixels. Only the one-argument constructor fills it; the two-argument
     * path leaves both values at zero.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    /**
     * Press start and end times in milliseconds, compared on release to decide whether the touch
     * was a tap.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var isclick : Boolean = false

    /**
     * Runs before the secondary constructor body, so the screen size is still zero here.
     */
    init {
        LayoutInflater.from(mContext).inflate(R.layout.mosdk_float_window_layout, this)
        mFloatView.setImageDrawable(DLImageTool.drawableNamed(context, "mosdk_fw_bg"))
        menuOrientation = FloatWindowMenuAnimation.floatMenuOrientation.floatMenuOrientationRiht
        isMenuExpanded = false
        isMoving = false

        // takeIf turns an empty string into null, so an empty value yields no rows instead of one
        // blank row.
        typesArray = WSRBEU.shared().getValue(FloatLayout.mosdk_fw_types)?.takeIf {
            it.isNotEmpty()
        }?.split(",")?.toTypedArray()

        // Row layout and child ids are resolved by name at runtime through getIdentifier. An
        // unknown or empty code such as the middle entry of "a,,f" still gets a row, with no icon
        // and an empty title.
        typesArray?.forEachIndexed { index, type ->
            val resourceID = mContext.resources.getIdentifier("mosdk_float_window_item_layout", "layout", mContext.packageName)
            val itemlayout = LayoutInflater.from(mContext).inflate(resourceID, null) as RelativeLayout
            val imageResourceID = mContext.resources.getIdentifier("id_mosdk_floatwindow_item_image", "id", mContext.packageName)
            val tittleResourceID = mContext.resources.getIdentifier("id_mosdk_floatwindow_item_tittle", "id", mContext.packageName)

            val image: Bitmap? =
                when (type) {
                    AnnouncementType -> DLImageTool.bitmapNamed(mContext,"mosdk_fw_gonggao_iamge")
                    facebookType -> DLImageTool.bitmapNamed(mContext,"mosdk_fw_facebook_image")
                    UserCenter -> DLImageTool.bitmapNamed(mContext,"mosdk_fw_user_center")
                    chuzhiyuanType -> DLImageTool.bitmapNamed(mContext,"mosdk_fw_chuzhi_image")
                    ActivityCenter -> DLImageTool.bitmapNamed(mContext,"mosdk_fw_huodong_image")
                    customerService -> DLImageTool.bitmapNamed(mContext,"mosdk_fw_kefu_image")
                    else -> null
                }

            val imageView : ImageView  = itemlayout.findViewById(imageResourceID) as ImageView
            if (image != null) {
                imageView.setImageBitmap(image)
            }

            val title: TextView = itemlayout.findViewById(tittleResourceID) as TextView
            title.text = getItemTitle(type)

            // A click first notifies the listener with the row index and code, then runs
            // selectItem, then collapses the menu if it is open.
            itemlayout.setOnClickListener {
                var listener = floatWindowListener
                if (listener != null ){
                    listener.didSelectItem(index, type)
                }

                selectItem(index)
                if (isMenuExpanded) {
                    hideMenu()
                }
            }
            menu.addView(itemlayout)
        }

        // Rows are added after the button, so the button is raised to stay drawn above them in the
        // FrameLayout.
        if (typesArray != null) {
            mFloatView.bringToFront()
        }

    }

    /**
     * Delegates to the primary constructor, then reads the real display size, which includes
     * system bars.
     */
    constructor(context: Context) : this(context, null) {
        mContext = context
        val defaultDisplay = mWindowManager.defaultDisplay
        val realSize = Point()
        defaultDisplay.getRealSize(realSize)
        screenHeight = realSize.y
        screenWidth = realSize.x
    }

    fun setFloatWindowListener( listener:FloatWindowListener?) {
        floatWindowListener = listener
    }

    /**
     * rawX and rawY are screen coordinates, while event.x and event.y are relative to this view.
     * Returning true keeps the gesture's later events coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startTime = System.currentTimeMillis()
                mTouchStartX = event.x
                mTouchStartY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // While the menu is open, moves are refused, so the window cannot be dragged.
                if (isMenuExpanded)
                    return false
                // Both axes must change by more than 3 pixels from the press point. For example,
                // dx 10 with dy 2 does not move the window, so a near-straight horizontal drag
                // stays put.
                val moveX = event.x
                val moveY = event.y
                // 如果移动量大于3才移动
                if (Math.abs(mTouchStartX - moveX) > 3
                        && Math.abs(mTouchStartY - moveY) > 3) {
                    // 更新浮动窗口位置参数
                    mWmParams!!.x = (x - mTouchStartX).toInt() // 相对于屏幕左上角的x坐标
                    mWmParams!!.y = (y - mTouchStartY).toInt() // 相对于屏幕左上角的y坐标
                    // 手指移动的时候更新小悬浮窗的位置
                    mWindowManager.updateViewLayout(this, mWmParams)
                    isMoving = true
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isMoving) {
                    val rawX = event.rawX

                    // Released in the right half or at the middle, where the button snaps to the
                    // right edge, the menu opens leftwards. For example, with
                    // width 1080, rawX 700 > 540 gives Left, and x snaps to 1080 minus the view
                    // width.
                    menuOrientation = if (rawX >= screenWidth / 2) {
                        FloatWindowMenuAnimation.floatMenuOrientation.floatMenuOrientationLeft
                    }else {
                        FloatWindowMenuAnimation.floatMenuOrientation.floatMenuOrientationRiht
                    }

                    // 更新浮动窗口位置参数
                    mWmParams!!.x = if (event.rawX < screenWidth / 2) 0 else (screenWidth - this.width) // 相对于屏幕左上角的x坐标
                    // Only x snaps to an edge. y keeps the finger position minus the press offset.
                    mWmParams!!.y = (y - mTouchStartY).toInt() // 相对于屏幕左上角的y坐标
                    mWindowManager.updateViewLayout(this, mWmParams)
                    isMoving = false
                } else {
                    endTime = System.currentTimeMillis()
                    // A press of 500 ms or less counts as a tap. For example, 450 ms toggles the
                    // menu, while 600 ms without a drag does nothing.
                    isclick = !(endTime - startTime > 500)

                    if (isclick) {
                        if (isMenuExpanded) {
                            hideMenu()
                        } else {
                            expandMenu()
                        }
                    }

                }
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Must be called before any drag or release, since those paths use mWmParams!!.
     */
    fun setParams(params: WindowManager.LayoutParams) {
        mWmParams = params
    }

    fun setDragFlagViewVisibility(visibility: Int) {

    }

    fun setDragFlagViewText(number: Int) {

    }

    // expand menu
    private fun expandMenu() {
        // Returns before notifying the listener when WSRBEU reports the window as already expanded
        // for this context.
        if (WSRBEU.shared().floatWindowExpaned(mContext)) {
            return
        }
        floatWindowListener?.floatWindowWillAppear()

        // Undoes the 0.3 fade applied after a hide.
        this.alpha = 1f

        // Copies the current params so gravity, margins and width can be changed and then assigned
        // back in one step.
        var buttonParams = FrameLayout.LayoutParams(mFloatView.layoutParams)
        var menuParams = FrameLayout.LayoutParams(menu.layoutParams)

        val density = mContext.resources.displayMetrics.density
        // When opening left, the button sits at the end and the menu keeps a 45 dp right margin
        // for it. Width is 37 dp per item; with density 3 and 4 items that gives ceil(3*4*37) =
        // 444 px and a margin of 135 px.
        if (FloatWindowMenuAnimation.floatMenuOrientation.floatMenuOrientationLeft == menuOrientation) {
            buttonParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL

            menuParams.rightMargin = ceil(45.0 * density).toInt()
            menuParams.leftMargin = 0
            menuParams.width = (ceil (density.toDouble() * (typesArray?.size ?: 0) * 37)).toInt()

        } else if (FloatWindowMenuAnimation.floatMenuOrientation.floatMenuOrientationRiht == menuOrientation) {
            // Mirror of the left case. The button sits at the start and the menu is offset 45 dp
            // from the left.
            buttonParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL

            menuParams.leftMargin = ceil(45.0 * density).toInt()
            menuParams.rightMargin = 0
            menuParams.width = (ceil (density.toDouble() * (typesArray?.size ?: 0) * 37)).toInt()
        }

        mFloatView.layoutParams = buttonParams
        menu.layoutParams = menuParams

        menu.visibility = View.VISIBLE
        // Raised again after the layout change so the button overlaps the menu's inner edge.
        mFloatView.bringToFront()

        isMenuExpanded = true
        floatWindowListener?.floatWindowDidAppear()
    }

    // hide menu
    private fun hideMenu() {
        // The listener gets the will and did callbacks around the visibility change. The state
        // flag is cleared before the fade is scheduled.
        floatWindowListener?.floatWindowWillDisappear()

        menu.visibility = View.GONE
        isMenuExpanded = false
        floatWindowListener?.floatWindowDidDisappear()

        delaySetViewAlpha()
    }

    /**
     * Handler() binds to the calling thread's looper. The check runs when the callback fires, so
     * reopening within 3 seconds keeps full opacity. Each hide posts its own callback, and none
     * are removed.
     */
    private fun delaySetViewAlpha () {
        val handler = Handler()
        handler.postDelayed({
            if (!isMenuExpanded)
                this.alpha = 0.3f
        }, 3000)
    }

    /**
     * Looks up the title text in WSRBEU under the key for the code. Both a null lookup and an
     * unknown code produce "".
     */
    private fun getItemTitle(type:String): String {
        return  when(type) {
                AnnouncementType ->  WSRBEU.shared().getValue(mosdk_fw_a_btn_title)
                facebookType -> WSRBEU.shared().getValue(mosdk_fw_f_btn_title)
                UserCenter -> WSRBEU.shared().getValue(mosdk_fw_uc_btn_title)
                chuzhiyuanType -> WSRBEU.shared().getValue(mosdk_fw_sv_btn_title)
                ActivityCenter -> WSRBEU.shared().getValue(mosdk_fw_ca_btn_title)
                customerService -> WSRBEU.shared().getValue(mosdk_fw_cs_btn_title)
                else -> ""
            } ?: ""
    }

    private fun selectItem(index: Int) {
        val type = typesArray?.get(index)
        type?.let {
            when(it) {
                AnnouncementType -> {

                }
                ActivityCenter -> {

                }
                customerService -> {

                }
                chuzhiyuanType -> {

                }
                UserCenter -> {

                }
                facebookType -> {

                }
            }
        }
    }

    /**
     * Keys used to read values from WSRBEU, plus the short type codes that are expected in the
     * comma-separated types value.
     */
    companion object {
        var mosdk_fw_types = "mosdk_fw_types"

        var mosdk_fw_uc_btn_title = "mosdk_fw_uc_btn_title"
        var mosdk_fw_cs_btn_title = "mosdk_fw_cs_btn_title"
        var mosdk_fw_f_btn_title = "mosdk_fw_f_btn_title"
        var mosdk_fw_a_btn_title = "mosdk_fw_a_btn_title"
        var mosdk_fw_ca_btn_title = "mosdk_fw_ca_btn_title"
        var mosdk_fw_sv_btn_title = "mosdk_fw_sv_btn_title"

        // menu item types as listed in the mosdk_fw_types value
        private const val AnnouncementType = "a"
        private const val facebookType = "f"
        private const val UserCenter = "uc"
        private const val chuzhiyuanType = "sv"
        private const val ActivityCenter = "ca"
        private const val customerService = "cs"
    }

}
