/*
 * Hosts a stack of QYForm dialogs inside one activity and passes its lifecycle callbacks to
 * globally registered listeners. Callers start it with a case string, and onCreate records that
 * string and notifies listeners only when it is non-empty. Each state call then builds the next
 * form by reflection and either hides and pushes the current form or dismisses it, while back pops
 * the latest pushed form. The companion holds the instance, the listener list and a single loading
 * dialog, so all instances share them and any context can use them. mStack exists only after
 * onCreate, so form navigation must come after it.
 */
package com.brinorel.mdeivy.wsrbe.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ptkj.ui.BindFrom
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ChangeUserForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.RegisterForm

import java.util.Vector

/**
 * Sdk核心界面类
 * */
class QWActivity : FragmentActivity(), YQConstants {

    /**
     * Listeners receive every forwarded callback from any instance. For onActivityResult and
     * onNewIntent, the first listener that returns true stops dispatch and the superclass call is
     * skipped; the Boolean returned by onCreate is ignored.
     */
    interface StateListener {
        fun onCreate(aActivity: QWActivity, savedInstanceState: Bundle?): Boolean
        fun onDestroy(aActivity: QWActivity)
        fun onResume(aActivity: QWActivity)
        fun onPause(aActivity: QWActivity)
        fun onConfigurationChanged(aActivity: QWActivity, aConfig: Configuration)
        fun onActivityResult(
            aActivity: QWActivity,
            aRequestCode: Int,
            aResultCode: Int,
            aData: Intent?
        ): Boolean

        fun onNewIntent(aActivity: QWActivity, aIntent: Intent): Boolean
    }

    companion object {
        const val CASE_NAME = "case"
        const val CASE_PARAMS = "case.params"

        /**
         * Set in onCreate and cleared in onDestroy only by the instance it holds, so an older
         * instance's destroy leaves a newer one in place; it is null whenever no instance is alive.
         */
        var activity: QWActivity? = null
        // 加载中对话框
        private var gDialog: Dialog? = null
        /**
         * Shared by all instances. Dispatch loops read its size once and index from 0, so
         * listeners are called in registration order.
         */
        private val gListeners = Vector<StateListener>()

        @JvmStatic
        fun addListener(aListener: StateListener?) {
            if (aListener == null) return
            // Duplicates are kept, so a listener added twice is called twice per event, and each
            // removeListener call drops only one occurrence.
            gListeners.addElement(aListener)
        }

        @JvmStatic
        fun removeListener(aListener: StateListener?) {
            if (aListener == null) return
            gListeners.removeElement(aListener)
        }


        /**
         * 启动函数
         * */
        fun start(aContext: Context, aCase: String?) {
            // The case is read back in onCreate; a null or empty case means no listener receives
            // onCreate.
            val intent = Intent(aContext, QWActivity::class.java)
            intent.putExtra(CASE_NAME, aCase)
            aContext.startActivity(intent)
        }

        fun start(aContext: Context, aCase: String?, aParams: Bundle?) {
            val intent = Intent(aContext, QWActivity::class.java)
            intent.putExtra(CASE_NAME, aCase)
            // Nothing in this class reads CASE_PARAMS; it stays on the launch intent.
            intent.putExtra(CASE_PARAMS, aParams)
            aContext.startActivity(intent)
        }

        // 显示加载中 title ：加载框的文字
        @JvmStatic
        fun showLoading(context: Context?, title: String?) {
            if (context == null) return
            val tips = title ?: ""
            // Any earlier loading dialog is dismissed first, so gDialog tracks at most one dialog
            // at a time.
            hideLoading()
            val loadingDialog = Dialog(
                context,
                HWUtil.getStyleIdentifier(context, "mosdk_loading_dialog")
            )
            // Fresh LayoutParams replace the window's attributes, centring the dialog with no
            // offset.
            val winLp = WindowManager.LayoutParams()
            winLp.x = 0 // 新位置X坐标
            winLp.y = 0 // 新位置Y坐标
            winLp.gravity = Gravity.CENTER // 位置居中
            loadingDialog.window!!.attributes = winLp

            // 获取动画box布局文件
            val view = LayoutInflater.from(context).inflate(
                HWUtil.getLayoutIdentifier(context, "mosdk_platform_loading"), null
            )
            loadingDialog.setCanceledOnTouchOutside(false)
            loadingDialog.setContentView(view)
            val progress = view.findViewById<View>(R.id.mosdk_id_loading_img) as ImageView
            val content = view.findViewById<View>(R.id.mosdk_id_loading_text) as TextView

            // A null or empty title leaves the text the layout defines; otherwise the title is
            // passed through HWUtil.getLocalizedString first.
            if (tips.isNotEmpty()) {
                content.text = HWUtil.getLocalizedString(context, tips)
            }


            // The cast requires the loading image's background in the layout to be an
            // AnimationDrawable. Otherwise it throws ClassCastException before the dialog is
            // stored or shown.
            val animationDrawable = progress.background as AnimationDrawable
            animationDrawable.start()
            gDialog = loadingDialog

            loadingDialog.show()
        }

        // 隐藏加载中
        @JvmStatic
        fun hideLoading() {
            if (gDialog == null) return
            if (gDialog!!.isShowing) {
                // dismiss can throw when the window the dialog was attached to is already gone;
                // the reference is cleared either way.
                try {
                    gDialog!!.dismiss()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            gDialog = null
        }

        /**
         * True from showLoading until the next hideLoading, whether or not the dialog is still on
         * screen.
         */
        val isLoading: Boolean
            get() = gDialog != null
    }


    /**
     * Holds the forms hidden by a pushed state call, newest last; null until onCreate runs.
     */
    private var mStack : Vector<QYForm>? = null

    var case: String? = null
        private set

    // 当前显示的Form
    var form: QYForm? = null
        private set


    /**
     * These lookups scan the stack from the oldest pushed form and return the first instance of
     * the type. The current form is not searched, so a form that is showing but not pushed yields
     * null.
     */
    val logingForm: ChangeUserForm?
        get() {
            val stack = mStack
            if (stack.isNullOrEmpty()) return null
            val size = stack.size
            for (i in 0 until size) {
                val form = stack[i]
                if (form is ChangeUserForm) {
                    return form
                }
            }
            return null
        }

    val bindForm: BindFrom?
        get() {
            val stack = mStack
            if (stack.isNullOrEmpty()) return null

            val size = stack.size
            for (i in 0 until size) {
                val form = stack[i]
                if (form is BindFrom) {
                    return form
                }
            }
            return null
        }

    val joinForm: RegisterForm?
        get() {
            val stack = mStack
            if (stack.isNullOrEmpty()) return null

            val size = stack.size
            for (i in 0 until size) {
                val form = stack[i]
                if (form is RegisterForm) {
                    return form
                }
            }
            return null
        }



    /**
     * activity and mStack are set before listeners run, so listeners can already use the companion
     * reference and state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        WSRBEU.shared()
        setContentView(HWUtil.getLayoutIdentifier(this, "mosdk_platform_activity"))
        mStack = Vector()
        activity = this
        val aCase = intent.getStringExtra(CASE_NAME)
        if (aCase != null && aCase.isNotEmpty()) {
            this.case = aCase
            val size = gListeners.size
            for (i in 0 until size) {
                val listener =
                    gListeners.elementAt(i)
                listener.onCreate(this, savedInstanceState)
            }
        }
    }

    override fun onDestroy() {
        // Forms are dismissed before listeners receive onDestroy.
        hideForm()
        val size = gListeners.size
        for (i in 0 until size) {
            val listener = gListeners.elementAt(i)
            listener.onDestroy(this)
        }
        if (activity === this) activity = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        val size = gListeners.size
        for (i in 0 until size) {
            val listener = gListeners.elementAt(i)
            listener.onPause(this)
        }
    }

    override fun onResume() {
        super.onResume()
        val size = gListeners.size
        for (i in 0 until size) {
            val listener = gListeners.elementAt(i)
            listener.onResume(this)
        }
    }

    override fun onConfigurationChanged(aConfig: Configuration) {
        super.onConfigurationChanged(aConfig)
        val size = gListeners.size
        for (i in 0 until size) {
            val listener = gListeners.elementAt(i)
            listener.onConfigurationChanged(this, aConfig)
        }
    }

    /**
     * The context returned by the shared WSRBEU instance replaces newBase as this activity's base.
     */
    override fun attachBaseContext(newBase: Context) {
        val sdk = WSRBEU.shared()
        val context = sdk.attachBaseContext(newBase)
        super.attachBaseContext(context)
    }

    /**
     * Dispatch stops at the first listener that returns true, and super.onActivityResult is then
     * skipped. If no listener claims the result, the superclass handles it.
     */
    override fun onActivityResult(aRequestCode: Int, aResultCode: Int, aData: Intent?) {
        val size = gListeners.size
        for (i in 0 until size) {
            val listener = gListeners.elementAt(i)
            val result = listener.onActivityResult(
                this, aRequestCode, aResultCode,
                aData
            )
            if (result) return
        }
        super.onActivityResult(aRequestCode, aResultCode, aData)
    }

    /**
     * Follows the same first-true-wins rule as onActivityResult.
     */
    override fun onNewIntent(aIntent: Intent) {
        val size = gListeners.size
        for (i in 0 until size) {
            val listener = gListeners.elementAt(i)
            val result = listener.onNewIntent(this, aIntent)
            if (result) return
        }
        super.onNewIntent(aIntent)
    }


    /**
     * 拦截回退按钮
     */
    override fun onKeyDown(aKeyCode: Int, aEvent: KeyEvent): Boolean {
        // Only the first down event of a back press (repeatCount 0) is consumed; repeat events
        // while the key is held fall through to the superclass.
        if (KeyEvent.KEYCODE_BACK == aKeyCode) {
            if (aEvent.repeatCount == 0) {
                return true
            }
        }
        return super.onKeyDown(aKeyCode, aEvent)
    }

    /**
     * These overloads store the class under "arg.class" and delegate. The variants that take a map
     * write into the caller's map and silently do nothing when that map is null.
     */
    fun state(aFormClass: Class<*>) {
        val args = HashMap<String, Any?>()
        args["arg.class"] = aFormClass
        state(args, false)
    }

    fun state(aFormClass: Class<*>, aPushed: Boolean) {
        val args = HashMap<String, Any?>()
        args["arg.class"] = aFormClass
        state(args, aPushed)
    }

    fun state(aFormClass: Class<*>, aArgs: HashMap<*, *>?) {
        if (aArgs == null) return
        (aArgs as HashMap<String, Any?>)["arg.class"] = aFormClass
        state(aArgs, false)
    }

    fun state(aFormClass: Class<*>, aArgs: HashMap<*, *>?, aPushed: Boolean) {
        if (aArgs == null) return
        (aArgs as HashMap<String, Any?>)["arg.class"] = aFormClass
        state(aArgs, aPushed)
    }

    /**
     * Returns false when the map is null, when "arg.class" is not a Class, or when the class is
     * not a QYForm subtype. In those cases the current form is left untouched.
     */
    fun state(aArgs: HashMap<String, Any?>?, aPushed: Boolean): Boolean {
        if (aArgs == null) return false
        val aFormClass = aArgs["arg.class"]
        if (aFormClass is Class<*>) {
            if (!QYForm::class.java.isAssignableFrom(aFormClass)) return false
            val form = form
            // With aPushed, the showing form is hidden and pushed so back can restore it;
            // otherwise it is dismissed. A form that is not showing is neither pushed nor
            // dismissed, only dropped as current.
            if (form != null && form.isShowing) {
                if (aPushed) {
                    form.hide()
                    mStack!!.addElement(form)
                } else {
                    form.dismiss()
                }
            }
            this.form = null
            try {
                // getConstructor matches exact public parameter types, and aArgs.javaClass is the
                // map's runtime class. So for a plain HashMap, the form needs a public constructor
                // of (QWActivity, HashMap).
                val constructor =
                    aFormClass.getConstructor(QWActivity::class.java, aArgs.javaClass)
                val form = constructor.newInstance(this, aArgs) as QYForm
                this.form = form
                this.form?.show()

                return true
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    fun canBack(): Boolean {
        // Reports whether back has a pushed form to restore; mStack must exist, so this is valid
        // only after onCreate.
        return !mStack!!.isEmpty()
    }

    fun back() {
        val stack = mStack
        if (stack.isNullOrEmpty()) return
        val c = this.form
        // No current form is left when a pushed form failed to build.
        c?.dismiss()
        // The newest pushed form (the last element) is popped and shown again, and the form being
        // left is dismissed, not pushed. For example, with A pushed under B, back dismisses B and
        // shows A with an empty stack.
        val index = stack.size - 1
        val inst = stack.elementAt(index)
        stack.removeElementAt(index)
        this.form = inst
        this.form!!.show()
    }

    /**
     * Dismisses the current form and every stacked form whether or not each is showing, then
     * empties the stack.
     */
    fun clear() {
        val c = this.form
        if (c != null) {
            c.dismiss()
            this.form = null
        }
        val stack = mStack ?: return
        val size = stack.size
        for (i in 0 until size) {
            val form = stack.elementAt(i)
            form!!.dismiss()
        }
        stack.clear()
    }


    /**
     * Unlike clear, this dismisses forms only when they are showing, and stacked forms stay in
     * mStack, so logingForm and the other lookups still find them.
     */
    fun hideForm() {
        val c = form
        form = null
        if (c != null) {
            if (c.isShowing) c.dismiss()
        }

        val aFormList = mStack ?: return

        val size = aFormList.size

        if (size == 0) return

        for (i in 0 until size) {
            val form = aFormList.elementAt(i)
            if (form != null) {
                if (form.isShowing) form.dismiss()
            }
        }
    }

    fun showLoading(title: String?) {
        showLoading(this, title)
    }

    /**
     * Sets case to an empty string rather than null before finishing.
     */
    fun dismiss() {
        hideForm()
        this.case = ""
        finish()
    }

}
