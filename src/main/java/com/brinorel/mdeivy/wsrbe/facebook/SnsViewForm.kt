/*
 * Shows a dialog of tabbed activity panels (like, share, invite and model1) whose order comes from
 * a comma-separated config value. show() runs initUI(), which lays out one header button per type
 * and calls changeTab(0). While actData is empty, changeTab fetches the activity data and
 * re-enters itself from the callback; otherwise it hands the tab's type key to a create method.
 * Each create method shows its cached or newly built ScrollView, hides the others, and rebuilds
 * the footer with an action button and an info button. Share and invite outcomes come back through
 * the listener callbacks, and adInfo and requested load an image into the current adButton.
 */
package com.brinorel.mdeivy.wsrbe.facebook

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.facebook.FacebookException
import com.brinorel.mdeivy.wsrbe.activitymode.ActivityRewardHttp
import com.brinorel.mdeivy.wsrbe.HNWLoaderActivity
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KBImageLoader
import com.brinorel.mdeivy.wsrbe.KHBaseHttpInterface
import com.brinorel.mdeivy.wsrbe.KHTransfer
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ptkj.ui.BindFrom
import com.brinorel.mdeivy.wsrbe.ptkj.ui.FormContentType
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.sc.MOAdInfo
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * The interfaces let share and invite results, ad info and image download callbacks arrive here.
 * aArgs must hold the Share under ARG_ASHARE, or init throws.
 */
class SnsViewForm(aActivity: QWActivity, aArgs: HashMap<String, Any>): QYForm(aActivity, R.style.CustomDialog), YQConstants, MOFacebookListener, KHTransfer.AdListener, KHTransfer.StateListener {

    /**
     * Header buttons in tab order. Index i here matches tableTitles[i] and contentTab[i].
     */
    var fbTab: MutableList<Button> = ArrayList()
    /**
     * One slot per tab. A slot stays null until that tab is first opened; after that the cached
     * ScrollView is only toggled visible.
     */
    var contentTab: MutableList<ScrollView?> = ArrayList()
    /**
     * Emptied and refilled on every tab change, so footer buttons never carry over between tabs.
     */
    private var footerLayout: RelativeLayout? = null
    /**
     * Last value read from MOFacebookCache under "morlia_facebook_red". It is passed to checkRed
     * together with the tab code 1, 2 or 4.
     */
    private var redVal: Int = 0
    private var fbClose: ImageView? = null
    private val mActivity: QWActivity
    private val mContext: Context
    /**
     * Must be non-null: init registers this form as its listener with a non-null assertion.
     */
    private val mShare: Share?
    var mUser: LTUser? = null
    var mGameUser: TQGameUser? = null
    private var mSnsView: View? = null
    /**
     * Ad image file, set either by a cache hit in adInfo or by a verified download in requested.
     */
    private var file: File? = null

    /**
     * Last non-null ad info received. onStop uses it to cancel the image download, and requested
     * uses its digest to check files.
     */
    private var info: MOAdInfo? = null

    /**
     * The description popup currently attached to fbMainContent, or null when none is open.
     */
    private var mDesView: RelativeLayout? = null
    var likeDataTab: List<RelativeLayout> = ArrayList()
    private var mIsObjectLiked: Boolean = false
    /**
     * Sent as the count argument of the like request.
     */
    private var mLikeCount: Int = 0
    /**
     * Read from the invite entry of actData only when the invite panel is first built. The same
     * value is reused for the progress text on later visits.
     */
    private var mInviteNum: Int = 0
    private var mInviteMax: Int = 0
    /**
     * Activity data keyed by string: "1" holds the like data (fblikeOpen) and "3" holds the invite
     * data. changeTab treats an empty map as "not loaded yet" and requests it.
     */
    var actData: HashMap<String, FacebookActivityData> = HashMap<String, FacebookActivityData>()
    /**
     * Holds the raw type keys from tableTypes, not localized titles. changeTab dispatches on these
     * keys, and the background drawable names use its size.
     */
    var tableTitles: MutableList<String> = ArrayList<String>()

    /**
     * Null until initUI splits the config value. getIndex dereferences it, so it needs initUI to
     * have run first.
     */
    var tableTypes: Array<String>? = null
    /**
     * Type keys matched against tableTypes entries. They must match the config spelling exactly,
     * including "model1".
     */
    private val activity_like_type_str = "like"

    private val activity_share_type_str = "share"
    private val activity_invite_type_str = "invite"
    private val activity_mode1_type_str = "model1"
    private var contentLayout: RelativeLayout? = null
    private var fbMainContent: RelativeLayout? = null
    private var scrollArrowImg: ImageView? = null
    /**
     * Used by every dip-to-pixel conversion in the layout code below.
     */
    private val metrics = aActivity.getResources().getDisplayMetrics()
    /**
     * Copied from the like entry each time activity data arrives.
     */
    private var fblikeOpen: Int = 0
    /**
     * Shared by the share and model1 panels: whichever of the two was built last owns these
     * fields, and adInfo and flushImage write to that one.
     */
    internal var adButton: ImageButton? = null
    internal var ivIcon: ImageView? = null
    var likeNumTab: MutableList<String> = ArrayList<String>()
    /**
     * A wrong type under any of the ARG_ keys fails the cast here, and a missing Share fails the
     * assertion at setFacebookSnsListener.
     */
    init {
        mActivity = aActivity
        mContext = getContext()
        mShare = aArgs[ARG_ASHARE] as Share?

        mUser = aArgs[ARG_AUSER] as LTUser?
        mGameUser = aArgs[ARG_AGAMEUSER] as TQGameUser?
        mShare!!.setFacebookSnsListener(this)
    }

    /**
     * Cancels the pending ad info request under AD_NAME, and the image download as well if ad info
     * has already arrived.
     */
    override fun onStop() {
        super.onStop()
        val aApp = WSRBEU.shared()
        val transfer = aApp.transfer
        transfer.adInfoCancel(AD_NAME)
        if (info != null) {

            transfer.dldCancel(info!!.image)
        }
    }

    /**
     * Maps a type key to its localized label from the app config. Only model1 has a fallback
     * ("model1" when the value is missing or empty). Other keys return whatever the config holds,
     * and an unknown key returns null, so its button shows no text.
     */
    private fun getTitle(tableType: String): String? {
        val aApp = WSRBEU.shared()
        var value: String? = null
        if (activity_like_type_str == tableType) {

            value = aApp.getValue("mosdk_facebook_t_like")
        } else if (activity_share_type_str == tableType) {
            value = aApp.getValue("mosdk_facebook_t_share")
        } else if (activity_invite_type_str == tableType) {

            value = aApp.getValue("mosdk_facebook_t_invite")
        } else if (activity_mode1_type_str == tableType) {
            value = aApp.getValue("mosdk_model_model1_title")
            if (value == null || value.isEmpty()) {
                value = "model1"
            }
        }

        return value
    }

    /**
     * Linear search of tableTypes. For example, with tableTypes ["share","like"], getIndex("like")
     * is 1. A type that is not listed also yields 0, the first slot.
     */
    private fun getIndex(type: String): Int {
        var ret = 0
        var i = 0
        for (r in tableTypes!!) {
            if (r == type) {
                ret = i
                break
            }
            i++
        }
        return ret
    }

    /**
     * Runs on every show(). setContentView replaces the whole view tree, so the header buttons and
     * panels are rebuilt from the new layout.
     */
    fun initUI() {
        val aApp = WSRBEU.shared()
        setContentView(R.layout.mosdk_facebook_form)

        fbMainContent = findViewById(R.id.mosdk_facebook_maincontent)
        fbMainContent!!.background = DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activity_bg")

        var titles: String? = aApp.getValue("mosdk_activity_type")

        // An absent or empty config value gives all four tabs in the default order.
        if (titles == null || titles!!.isEmpty()) {
            titles = "like,share,invite,model1"
        }

        // Entries are not trimmed. In "like, share" the second entry is " share", which matches no
        // key: it gets no title, and changeTab builds nothing for it.
        tableTypes = titles!!.split(",").toTypedArray()

        val tts = tableTypes!!
        val ttLen = tts.size

        // Cleared so that a repeated show() does not append a second set of keys after the first.
        if (!tableTitles.isEmpty()) {
            tableTitles.clear()
        }
        // The buttons and content views of an earlier show belong to the replaced content view.
        fbTab.clear()
        contentTab.clear()

        val fbHeaderLayout = findViewById<RelativeLayout>(R.id.mosdk_facebook_header)
        // 298 dp is split evenly among the tabs. For example, 4 tabs give 74.5 dp each, converted
        // to pixels by HWUtil.dip2px.
        val lineArea = 298.0.toFloat() / ttLen
        var i = 0
        for (name in tts) {
            tableTitles.add(i, name)
            val title = getTitle(name)
            val btn = Button(mActivity)
            // Each read of viewCustomId generates a fresh id. The next button's RIGHT_OF rule
            // refers to this id through fbTab[i - 1].
            btn.id = viewCustomId
            btn.textSize = 15f
            // Copied into a val so that each click listener keeps its own tab index.
            val finalI = i
            btn.setOnClickListener { changeTab(finalI) }

            btn.setPadding(1, 1, 1, 1)
            btn.text = title
            //如果第一个标签讲 LineSize设置为0
            val lineSize = if (i != 0) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics).toInt() else 0
            val topSize = 22.0.toFloat()
            val topHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topSize, metrics).toInt()
            val params = RelativeLayout.LayoutParams(HWUtil.dip2px(mActivity, lineArea) + lineSize, RelativeLayout.LayoutParams.MATCH_PARENT)
            // Only the first button is anchored to the parent. Every later button is placed right
            // of its predecessor, so the buttons must be added in order. The last-tab and middle
            // branches set the same rules.
            if (i == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            } else if (i == ttLen - 1) {
                params.addRule(RelativeLayout.RIGHT_OF, fbTab[i - 1].id)
                params.leftMargin = -lineSize
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, fbTab[i - 1].id)
                params.leftMargin = -lineSize
            }
            fbHeaderLayout.addView(btn, params)
            // Adding to fbTab, tableTitles and contentTab at the same index keeps the three lists
            // aligned. The null placeholder marks the panel as not yet built.
            fbTab.add(i, btn)
            contentTab.add(i, null)
            ++i
        }

        // The close icon goes through close() exactly like the back key.
        fbClose = findViewById(R.id.mosdk_facebook_close)
        fbClose!!.setImageDrawable(DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activity_close_bg_b"))
        fbClose!!.setOnClickListener {
            close()
        }
        val main_content = findViewById<RelativeLayout>(R.id.mosdk_facebook_content)
        main_content.background = DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activty_content_bg")

        val bottom_content = findViewById<RelativeLayout>(R.id.mosdk_facebook_bottom_content)
        // contentLayout receives the panel ScrollViews, and footerLayout receives each tab's
        // action and info buttons.
        contentLayout = main_content
        footerLayout = bottom_content

        // On the first show actData is empty, so this only starts the data request. On later shows
        // actData is still filled, so the first panel is built at once.
        changeTab(0)
    }

    /**
     * A getter rather than a stored value, so every access returns a new id from
     * View.generateViewId().
     */
    private val viewCustomId: Int
        get() {
            return View.generateViewId()
        }

    /**
     * Null info is ignored. Otherwise the ad info is stored and the current adButton is styled
     * with its colour and description. If a file matching info.digest is already present as a
     * regular file, it is shown at once; otherwise a download is started with this form as
     * listener, and requested receives the file.
     */
    override fun adInfo(activity: Activity?, info: MOAdInfo?) {
        if (info == null) {
            return
        }
        this.info = info
        if (adButton != null) {
            adButton!!.setBackgroundColor(info.backgroundColor)
            adButton!!.contentDescription = info.desc
        }

        val context = activity
        val alive = KHTransfer.getFile(context, 63, "", info.digest)
        if (alive != null && alive.exists() && !alive.isDirectory) {
            file = alive
            this.flushImage()
        } else {
            WSRBEU.shared().transfer.dld(context, info.image, 127, this)
        }
    }

    /**
     * Download callback. A null file is ignored. A file whose digest differs from the stored
     * info's digest is deleted and not shown, while a null digest is accepted as is. info is
     * always set here, because adInfo assigns it before starting the download.
     */
    override fun requested(context: Context?, url: String?, file: File?, digest: String?) {
        if (file == null) {
            return
        }

        val md5 = info!!.digest
        if (digest != null && digest != md5) {
            file.delete()
            return
        }
        this.file = file
        this.flushImage()
    }

    /**
     * Needs both a file and an adButton, so it returns quietly if either is missing or if the file
     * does not decode. On success it hides the loading icon, which share and model1 assign
     * together with adButton.
     */
    private fun flushImage() {
        val f = file ?: return
        val btn = adButton ?: return
        val bitmap = BitmapFactory.decodeFile(f.getAbsolutePath())
        if (bitmap == null) {
            return
        }
        btn.setImageBitmap(bitmap)
        ivIcon!!.visibility = View.INVISIBLE
    }

    /**
     * Does nothing until ad info has arrived, or when its link is null or empty.
     */
    fun onAdPressed() {
        if (info == null) {
            return
        }
        val link = info!!.link
        if (link != null && link.isNotEmpty()) {
            HWUtil.openURL(activity, link)
        }
    }

    /**
     * Requests the activity data for the current user and game user. When it finishes, the map
     * replaces actData, fblikeOpen is read from entry "1", and changeTab(index) is called again;
     * because actData is no longer empty, the panel for index is then built. On error nothing is
     * shown, and the next tab click requests again.
     */
    private fun requestActivityData(index: Int) {
        val aHttp = FacebookActivityHttp(mActivity)

        aHttp.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                // Unchecked cast of the response object. A missing "1" entry makes the assertion
                // below throw before changeTab is reached.
                actData = aObj as HashMap<String, FacebookActivityData>

                val like = actData["1"]
                fblikeOpen = like!!.getFblikeOpen()
                changeTab(index)
            }

            override fun onRequestError(errorcode: ZRError?) {

            }
        })

        // Both mUser and mGameUser must have been passed in aArgs, or this request throws.
        val user_id = mUser!!.getID()
        val user_name = mUser!!.getName()
        aHttp.request(user_id, user_name, mGameUser!!)
    }

    /**
     * Selected tab: dark red text and the "selected" drawable. Every other tab: beige text and the
     * "normal" drawable. The data check follows the restyling, so the chosen tab is highlighted
     * even while the data is still loading.
     */
    private fun changeTab(idx: Int) {
        val n = fbTab.size
        for (i in 0..n - 1) {
            if (i != idx) {
                fbTab[i].background = getNormalItemBackGround(i)
                fbTab[i].setTextColor(Color.rgb(211, 198, 183))
            } else {
                fbTab[i].background = getSelectedItemBackGround(i)
                fbTab[i].setTextColor(Color.rgb(136, 24, 8))
            }
        }

        if (actData.size == 0) {
            requestActivityData(idx)
            return
        }
        // A key that matches none of the four types leaves the content area and the footer as they
        // were.
        val tt = tableTitles[idx]
        if (activity_like_type_str == tt) {
            createLike()
        } else if (activity_share_type_str == tt) {
            createShare()
        } else if (activity_invite_type_str == tt) {
            createInvite()
        } else if (activity_mode1_type_str == tt) {
            creatModel1()
        }
    }

    /**
     * The drawable name encodes the tab count and the position. For example, 3 tabs at index 1
     * give "dmsdk_facebook_itent_selected_3_1". The assertion throws if no such drawable exists,
     * so every count and position in use needs its own image.
     */
    private fun getSelectedItemBackGround(index: Int): Drawable {
        val ttLen = tableTitles.size
        return HWUtil.getDrawable(getContext(), "dmsdk_facebook_itent_selected" + "_" + ttLen + "_" + index)!!
    }

    private fun getNormalItemBackGround(index: Int): Drawable {
        val ttLen = tableTitles.size
        return HWUtil.getDrawable(getContext(), "dmsdk_facebook_itent_normal" + "_" + ttLen + "_" + index)!!
    }

    /*
     @description: 如果显示某个界面后，需要把其余的都隐藏
     */
    private fun hideContent(index: Int) {
        // The panel at index itself is left alone here; the caller either makes its cached view
        // visible or builds it. Slots that are still null are skipped.
        val size = contentTab.size
        for (i in 0..size - 1) {
            if (i != index) {
                val sc = contentTab[i]
                if (sc != null) {
                    sc.visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun hideArrow() {
        if (null != scrollArrowImg) {
            scrollArrowImg!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Any open popup is closed first, so at most one is attached at a time. The popup is 315 by
     * 229 dp. Tapping its close icon or its background closes it, while taps on the text are
     * swallowed.
     */
    private fun showDes(des: String?) {

        closeDes()

        val params_width = 315.0.toFloat()
        val params_height = 229.0.toFloat()
        val width_real = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, params_width, metrics).toInt()
        val height_real = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, params_height, metrics).toInt()
        val params = android.widget.RelativeLayout.LayoutParams(width_real, height_real)

        // Inflated without a parent, so the layout params are set explicitly before the popup is
        // added to fbMainContent.
        mDesView = LayoutInflater.from(mActivity).inflate(R.layout.mosdk_facebook_form_des, null) as RelativeLayout
        val des_content = mDesView!!.findViewById<RelativeLayout>(R.id.mosdk_facebook_des_frame)
        des_content.background = DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_des_content_bg")

        val close_btn = mDesView!!.findViewById<ImageView>(R.id.mosdk_facebook_des_close)
        close_btn.setImageDrawable(DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activty_close_des_btn_bg"))

        mDesView!!.layoutParams = params
        val desText = mDesView!!.findViewById<TextView>(R.id.mosdk_facebook_des_content)

        desText.text = des

        close_btn.setOnClickListener { closeDes() }
        mDesView!!.setOnClickListener { closeDes() }

        // swallow clicks on the text so they don't close the popup
        desText.setOnClickListener { }

        fbMainContent!!.addView(mDesView)


    }

    /**
     * Safe to call repeatedly: after the first removal mDesView is null, and later calls do
     * nothing.
     */
    private fun closeDes() {
        if (mDesView != null) {
            fbMainContent!!.removeView(mDesView)
            mDesView = null
        }

    }

    /**
     * Builds the footer's info button for a type. The description text is read from config now and
     * captured for the click handler. Unknown types fall back to the invite description, and
     * model1 falls back to fixed text.
     */
    private fun createExplanation(type: String): TextView {
        val aApp = WSRBEU.shared()
        var facebook_txt_act_type_desc: String? = null
        when (type) {

            "like" -> facebook_txt_act_type_desc = aApp.getValue("mosdk_facebook_txt_act_desc_like")
            "share" -> facebook_txt_act_type_desc = aApp.getValue("mosdk_facebook_txt_act_desc_share")
            "invite" -> facebook_txt_act_type_desc = aApp.getValue("mosdk_facebook_txt_act_desc_invite")
            "model1" -> {
                facebook_txt_act_type_desc = aApp.getValue("mosdk_model_model1_describe")
                if (facebook_txt_act_type_desc == null || facebook_txt_act_type_desc.isEmpty()) {
                    facebook_txt_act_type_desc = "medel1描述文字"
                }
            }
            else -> facebook_txt_act_type_desc = aApp.getValue("mosdk_facebook_txt_act_desc_invite")
        }

        val defaultExplanation = facebook_txt_act_type_desc

        val width = 30.0.toFloat()
        val height = 30.0.toFloat()
        val width_real = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics).toInt()
        val height_real = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics).toInt()
        val params = RelativeLayout.LayoutParams(width_real, height_real)
        params.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0.toFloat(), metrics).toInt()
        // These overwrite the 30 dp passed to the constructor, so the button ends up 20 by 20 dp,
        // 10 dp from the end edge and centred vertically.
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0.toFloat(), metrics).toInt()
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0.toFloat(), metrics).toInt()
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_END)

        val exView = Button(mActivity)
        exView.background = DLImageTool.drawableNamed(mActivity.applicationContext, "dmsdk_facebook_activity_show_des_btn_bg")
        exView.layoutParams = params

        exView.setOnClickListener { showDes(defaultExplanation) }

        return exView
    }

    /**
     * Builds or shows the like panel, then rebuilds its footer. The footer is recreated on every
     * visit, but the panel is built only once.
     */
    private fun createLike() {
        val aApp = WSRBEU.shared()
        val activity = activity

        // When checkRed reports false for code 1, the code 1 is stored under the red key and
        // redVal is reloaded, so later checks compare against the stored value.
        if (!MOFacebookCache.checkRed(mActivity, redVal, 1)) {
            MOFacebookCache.setCache(mActivity,"morlia_facebook_red", 1)
            redVal = MOFacebookCache.getCache(mActivity,"morlia_facebook_red")
        }

        val index = getIndex(activity_like_type_str)
        this.hideContent(index)
        footerLayout!!.removeAllViews()
        this.hideArrow()

        val sv = contentTab[index]
        if (sv != null) {
            contentTab[index]!!.visibility = View.VISIBLE
        } else {
            val scrollView = ScrollView(activity)
            val lp1 = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scrollView.layoutParams = lp1

            val inflater = LayoutInflater.from(activity)
            val id = R.layout.mosdk_facebook_form_like
            val tabView = inflater.inflate(id, null) as RelativeLayout
            scrollView.addView(tabView)
            // Local views that shadow the adButton and ivIcon fields, so ad callbacks never write
            // into the like panel.
            val adButton = tabView.findViewById<ImageButton>(R.id.mosdk_id_ad)
            val ivIcon = tabView.findViewById<ImageView>(R.id.mosdk_id_img)
            ivIcon.visibility = View.VISIBLE
            // The layout must give the loading icon an AnimationDrawable background, or this cast
            // throws.
            val anim = ivIcon.background as AnimationDrawable
            anim.start()
            HWUtil.measure(tabView)
            val loader = KBImageLoader(activity)
            loader.setEventListener(object : KBImageLoader.imageLoaderEventListener {
                // Unlike the share and model1 loaders, this one sets whatever bitmap arrives,
                // without checking status.
                override fun imageLoaderComplete(status: Int, bitmap: Bitmap?) {
                    adButton.setImageBitmap(bitmap)
                    anim.stop()
                    ivIcon.visibility = View.INVISIBLE

                }
            })
            // Falls back to a fixed image address when the config value is missing or empty.
            var url: String? = aApp.getValue("mosdk_model_like_image")
            if (url == null || url!!.isEmpty()) {
                url = "http://img5.duitang.com/uploads/item/201411/26/20141126144404_dc5Qk.png"
            }
            loader.loadImage(url)

            // Stored in the tab's slot so that later visits only toggle visibility.
            contentTab[index] = scrollView
            contentLayout!!.addView(scrollView)
        }

        Plugin.instance()
        var buttonText: String? = aApp.getValue("mosdk_model_like_buttonword")
        if (null == buttonText || buttonText!!.isEmpty()) {
            buttonText = "赞"

        }
        // The action button is 100 by 30 dp and centred in the footer.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0.toFloat(), metrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0.toFloat(), metrics).toInt()

        val sendButton = Button(mActivity)
        sendButton.text = buttonText
        sendButton.textSize = 12f
        sendButton.setTextColor(Color.rgb(100, 18, 4))
        sendButton.setPadding(1, 1, 1, 1)

        sendButton.layoutParams = params
        sendButton.background = DLImageTool.drawableNamed(activity!!.applicationContext, "dmsdk_facebook_activity_send_bg")
        // Each click sends a like request. A nonzero aRet is ignored. Result "1" opens the bind
        // prompt, "2" and "3" show their configured messages (only when those are non-empty), and
        // any other value does nothing.
        sendButton.setOnClickListener {
            val aHttp = FacebookOnlikeHttp(mActivity)
            aHttp.setEventLister(object : KHBaseHttpInterface {
                override fun onRequestFinish(aRet: Int, aObj: Any?) {
                    if (aRet != 0) {
                        return
                    }
                    val likeResult = aObj as String

                    if ("1" == likeResult) {
                        //未绑定
                        guideUsersToBindAccounts(mUser, mActivity)
                    } else if ("2" == likeResult) {
                        val the_message = WSRBEU.shared().getValue("mosdk_facebook_txt_success")
                        if (the_message != null && the_message.length > 0) {
                            HWUtil.infoMessage(activity, the_message)
                        }
                    } else if ("3" == likeResult) {
                        val the_message = WSRBEU.shared().getValue("mosdk_facebook_txt_like_received_success")
                        if (the_message != null && the_message.length > 0) {
                            HWUtil.infoMessage(activity, the_message)
                        }
                    }
                }

                // The failure message is shown only when an error object is supplied.
                override fun onRequestError(errorCode: ZRError?) {
                    if (null != errorCode) {
                        val like_error = WSRBEU.shared().getValue("message_send_reward_failed")
                        HWUtil.errorMessage(mActivity, like_error)
                    }
                }
            })

            val user_id = mUser!!.getID()
            val user_name = mUser!!.getName()
            aHttp.request(user_id, user_name, mGameUser!!, mLikeCount)
        }

        footerLayout!!.addView(sendButton)
        val like_desc = createExplanation("like")
        footerLayout!!.addView(like_desc)
    }

    /**
     * Asks the user to bind an account. Only the positive button opens the bind form; the negative
     * button just dismisses the dialog.
     */
    internal fun guideUsersToBindAccounts(aUser: LTUser?, aActivity: QWActivity) {
        val context = aActivity
        val title = HWUtil.getLocalizedString(context, "mosdk_str_alert_info")
        val aApp = WSRBEU.shared()
        val message = aApp.getValue("mosdk_facebook_txt_like_guide_users_message")
        val yes = HWUtil.getLocalizedString(context, "mosdk_str_alert_btn_go_to_bind")
        val no = HWUtil.getLocalizedString(context, "mosdk_str_alert_btn_cancel")

        AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(yes) { dialog, which -> jumpTopBindForm(aUser, aActivity) }.setNegativeButton(no) { dialog, which -> }.create().show()

    }

    /**
     * Passes mUser, which must be non-null, together with flags to hide the back control and to
     * use the phone content type, and switches the activity to BindFrom.
     */
    private fun jumpTopBindForm(aUser: LTUser?, aActivity: QWActivity) {
        val args = HashMap<String, Any>()
        args["arg.user"] = mUser!!
        args["arg.hide.back"] = true
        args["arg.content.type"] = FormContentType.Phone
        aActivity.state(BindFrom::class.java, args, false)
    }

    /**
     * Opens HNWLoaderActivity with the address under the "urlforload" extra. A null address is
     * passed through unchanged.
     */
    private fun openWebWithUrl(urlString: String?) {
        val localIntent = Intent(mActivity.applicationContext, HNWLoaderActivity::class.java)
        val bundle = Bundle()
        bundle.putString("urlforload", urlString)
        localIntent.putExtras(bundle)
        mActivity.startActivity(localIntent)
    }

    /**
     * Builds or shows the share panel, using red code 2. Unlike the like panel, it assigns the
     * adButton and ivIcon fields, so adInfo and flushImage target this panel until model1 is
     * built.
     */
    private fun createShare() {
        val aApp = WSRBEU.shared()
        val activity = activity

        if (!MOFacebookCache.checkRed(activity, redVal, 2)) {
            MOFacebookCache.setCache(activity,"morlia_facebook_red", 2)
            redVal = MOFacebookCache.getCache(activity,"morlia_facebook_red")
        }

        val index = getIndex(activity_share_type_str)
        this.hideContent(index)
        footerLayout!!.removeAllViews()
        this.hideArrow()

        val sv = contentTab[index]
        if (sv != null) {
            contentTab[index]!!.visibility = View.VISIBLE
        } else {
            val scrollView = ScrollView(activity)
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scrollView.layoutParams = lp
            val inflater = LayoutInflater.from(activity)
            val tabView = inflater.inflate(R.layout.mosdk_facebook_form_share, null) as RelativeLayout
            scrollView.addView(tabView)
            // Assigned before the image load starts, because the loader callback reads these
            // fields.
            ivIcon = tabView.findViewById(R.id.mosdk_id_img)
            ivIcon!!.visibility = View.VISIBLE
            val anim = ivIcon!!.background as AnimationDrawable
            anim.start()
            adButton = tabView.findViewById(R.id.mosdk_id_ad)

            adButton!!.setOnClickListener { }
            HWUtil.measure(tabView)
            val loader = KBImageLoader(activity)
            loader.setEventListener(object : KBImageLoader.imageLoaderEventListener {
                override fun imageLoaderComplete(status: Int, bitmap: Bitmap?) {
                    anim.stop()
                    ivIcon!!.visibility = View.INVISIBLE
                    // The animation stops and the icon hides on any status, but only status 0 sets
                    // the bitmap.
                    if (0 == status) {
                        adButton!!.setImageBitmap(bitmap)
                    }
                }
            })
            var url: String? = aApp.getValue("mosdk_model_share_image")
            if (null == url || url!!.isEmpty()) {
                url = "http://img5.duitang.com/uploads/item/201411/26/20141126144404_dc5Qk.png"
            }
            loader.loadImage(url)

            contentTab[index] = scrollView
            contentLayout!!.addView(scrollView)
        }

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0.toFloat(), metrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0.toFloat(), metrics).toInt()
        // No fallback here: a missing config value leaves the button without text.
        var buttonText: String? = aApp.getValue("mosdk_facebook_t_share_btn")

        val sendButton = Button(activity)
        sendButton.background = DLImageTool.drawableNamed(activity!!.applicationContext, "dmsdk_facebook_activity_send_bg")
        sendButton.text = buttonText
        sendButton.textSize = 12f
        sendButton.setTextColor(Color.rgb(100, 18, 4))
        sendButton.setPadding(1, 1, 1, 1)
        sendButton.layoutParams = params
        // Sends an "update" share built from Plugin's title, message, image and address.
        // Plugin.instance() must be non-null. The outcome arrives through onShareSuccess,
        // onShareError or onShareCancel.
        sendButton.setOnClickListener {
            val plugin = Plugin.instance()
            val params = Bundle()
            params.putString("action", "update")
            params.putString("title", plugin!!.shartTitle)
            params.putString("desc", plugin.shartMessage)
            params.putString("img", plugin.shartImage)
            params.putString("url", plugin.shartURL)
            mShare!!.share(activity, params)
        }

        footerLayout!!.addView(sendButton)
        val share_desc = createExplanation("share")
        footerLayout!!.addView(share_desc)
    }

    /**
     * Plugin.instance() must be non-null. The outcome arrives through onInviteSuccess,
     * onInviteError or onInviteCancel.
     */
    private fun doInvite() {
        val plugin = Plugin.instance()

        val params = Bundle()
        params.putString("invite_msg", plugin!!.inviteMessage)
        mShare!!.invite(mActivity, params)
    }

    private fun createInvite() {
        val aApp = WSRBEU.shared()

        //进入这个tab标签，则清除主tab标签的红点
        if (!MOFacebookCache.checkRed(mActivity, redVal, 4)) {
            MOFacebookCache.setCache(mActivity,"morlia_facebook_red", 4)
            redVal = MOFacebookCache.getCache(mActivity,"morlia_facebook_red")
        }

        val index = getIndex(activity_invite_type_str)
        this.hideContent(index)
        footerLayout!!.removeAllViews()
        // The invite tab is the only one that calls showArrow instead of hideArrow.
        this.showArrow()

        val sv = contentTab[index]
        if (sv != null) {
            contentTab[index]!!.visibility = View.VISIBLE
        } else {

            // The invite entry and its reward list must both be present, or the assertions throw.
            val data = actData["3"]
            val rewards = data!!.getReward()
            mInviteNum = data.getNum()
            mInviteMax = data.getMax()

            val scrollView = ScrollView(mActivity)
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scrollView.layoutParams = lp

            val inviteveGrid = RelativeLayout(mActivity)
            val gridParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            inviteveGrid.layoutParams = gridParams

            val list = ArrayList<RelativeLayout>()
            val nums = rewards!!.size
            // Rows are stacked inside a RelativeLayout by top margin: row i sits i × 47 dp down.
            // For example, the third row (i = 2) starts 94 dp from the top, and row 0 is added
            // without params.
            for (i in 0..nums - 1) {
                val reward = rewards[i]
                val inviteView = LayoutInflater.from(mActivity).inflate(R.layout.mosdk_facebook_form_invite, null) as RelativeLayout

                val btn_check = inviteView.findViewById<Button>(R.id.mosdk_facebook_invite_detail_img)
                btn_check.background = DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activity_invite_icon")

                val activity_invite_txt = inviteView.findViewById<TextView>(R.id.mosdk_facebook_invite_detail_target)
                val activity_invite_button_txt = inviteView.findViewById<TextView>(R.id.mosdk_facebook_invite_detail_content)
                val activity_invite_btn = inviteView.findViewById<Button>(R.id.mosdk_facebook_invite_detail_button)
                activity_invite_btn.background = DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activity_invite_btn_bg")

                var facebook_t_invite = aApp.getValue("mosdk_facebook_t_invite_btn")

                activity_invite_btn.text = facebook_t_invite
                activity_invite_btn.setOnClickListener { doInvite() }
                facebook_t_invite = aApp.getValue("mosdk_facebook_t_invite_num")

                // The description key is built from the reward's content value. For example,
                // content "gold" gives the key "mosdk_gold".
                val facebook_activity_desc = aApp.getValue("mosdk_" + reward["content"])

                // Fills the count template with the reward's num. For example, "Invite %s friends"
                // with num 5 gives "Invite 5 friends". The assertion throws if the template is
                // missing.
                facebook_t_invite = String.format(facebook_t_invite!!, reward["num"])
                activity_invite_txt.text = facebook_t_invite
                activity_invite_button_txt.text = facebook_activity_desc

                list.add(i, inviteView)
                if (i > 0) {
                    val rowHeight = 47.0.toFloat()
                    val spaceInterval = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i * rowHeight, metrics)
                    val invite_params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    invite_params.topMargin = spaceInterval.toInt()
                    inviteveGrid.addView(inviteView, invite_params)
                } else {
                    inviteveGrid.addView(inviteView)
                }
            }

            scrollView.addView(inviteveGrid)


            contentTab[index] = scrollView
            contentLayout!!.addView(scrollView)

        }
        // The progress view is rebuilt on every visit: 146 by 23 dp, 10 dp from the start edge and
        // centred vertically.
        val activity_invite_progress_bar = aApp.getValue("mosdk_facebook_txt_invite_pb")
        val inviteve_progress_view_params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        inviteve_progress_view_params.addRule(RelativeLayout.CENTER_VERTICAL)
        inviteve_progress_view_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0.toFloat(), metrics).toInt()
        inviteve_progress_view_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 146.0.toFloat(), metrics).toInt()
        inviteve_progress_view_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23.0.toFloat(), metrics).toInt()

        val progressView = LayoutInflater.from(mActivity).inflate(R.layout.mosdk_facebook_form_invite_progress, null) as RelativeLayout

        progressView.background = DLImageTool.drawableNamed(getContext(), "dmsdk_facebook_activity_invited_progress_bg")

        progressView.layoutParams = inviteve_progress_view_params

        val activity_progress = progressView.findViewById<TextView>(R.id.mosdk_facebook_progressBar_text)
        // For example, a template "%d/%d" with 2 invited and a maximum of 5 gives "2/5". The
        // template must be configured, or the assertion throws.
        val progressText = String.format(activity_invite_progress_bar!!, mInviteNum, mInviteMax)

        activity_progress.text = progressText

        footerLayout!!.addView(progressView)
        val invite_desc = createExplanation("invite")
        footerLayout!!.addView(invite_desc)
    }


    /**
     * Builds the model1 panel from the share layout. It has no red-dot step, and it takes over the
     * shared adButton and ivIcon fields when first built.
     */
    private fun creatModel1() {
        val aApp = WSRBEU.shared()
        val activity = activity
        val index = getIndex(activity_mode1_type_str)
        this.hideContent(index)
        footerLayout!!.removeAllViews()
        this.hideArrow()

        val sv = contentTab[index]
        if (sv != null) {
            contentTab[index]!!.visibility = View.VISIBLE
        } else {
            val scrollView = ScrollView(activity)
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scrollView.layoutParams = lp
            val inflater = LayoutInflater.from(activity)
            val tabView = inflater.inflate(R.layout.mosdk_facebook_form_share, null) as RelativeLayout
            scrollView.addView(tabView)
            ivIcon = tabView.findViewById(R.id.mosdk_id_img)
            ivIcon!!.visibility = View.VISIBLE
            val anim = ivIcon!!.background as AnimationDrawable
            anim.start()
            adButton = tabView.findViewById(R.id.mosdk_id_ad)

            adButton!!.setOnClickListener { }
            HWUtil.measure(tabView)
            val loader = KBImageLoader(activity)
            loader.setEventListener(object : KBImageLoader.imageLoaderEventListener {
                override fun imageLoaderComplete(status: Int, bitmap: Bitmap?) {
                    anim.stop()
                    ivIcon!!.visibility = View.INVISIBLE
                    if (0 == status) {
                        adButton!!.setImageBitmap(bitmap)
                    }
                }
            })
            var url: String? = aApp.getValue("mosdk_model_model1_image")
            if (url == null || url!!.isEmpty()) {
                url = "http://img5.duitang.com/uploads/item/201411/26/20141126144404_dc5Qk.png"
            }
            loader.loadImage(url)

            contentTab[index] = scrollView
            contentLayout!!.addView(scrollView)
        }

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0.toFloat(), metrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0.toFloat(), metrics).toInt()
        var buttonText: String? = aApp.getValue("mosdk_model_model1_buttonword")
        if (buttonText == null || buttonText!!.isEmpty()) {
            buttonText = "model1"
        }
        val sendButton = Button(activity)
        sendButton.background = DLImageTool.drawableNamed(activity!!.applicationContext, "dmsdk_facebook_activity_send_bg")
        sendButton.text = buttonText
        sendButton.textSize = 12f
        sendButton.setTextColor(Color.rgb(100, 18, 4))
        sendButton.setPadding(1, 1, 1, 1)
        sendButton.layoutParams = params
        // Sends the reward request with callbacks that ignore both outcomes, then opens the
        // configured link straight away without waiting for the request. The app user, the game
        // user and the app id config value must all be present, or the assertions throw.
        sendButton.setOnClickListener {
            val gameCode = aApp.getValue("mosdk_morlia_app_id")
            val activityId = aApp.getValue("mosdk_model_model1_activityId")
            val packgeName = mActivity.packageName
            val userId = aApp.getUser()!!.getID()
            val roleId = mGameUser!!.roleId
            val serverId = mGameUser!!.serverId
            val aHttp = ActivityRewardHttp(mActivity)
            aHttp.setEventLister(object : KHBaseHttpInterface {
                override fun onRequestFinish(aRet: Int, aObj: Any?) {

                }

                override fun onRequestError(errorcode: ZRError?) {

                }
            })
            aHttp.request(gameCode!!, activityId, packgeName, userId, roleId, serverId)

            val urlString = aApp.getValue("mosdk_model_model1_link")
            openWebWithUrl(urlString)
        }

        footerLayout!!.addView(sendButton)
        val model1_desc = createExplanation(activity_mode1_type_str)
        footerLayout!!.addView(model1_desc)
    }

    /**
     * The success message is shown only after the server report finishes, whatever aRet is. A
     * report error shows nothing.
     */
    override fun onShareSuccess() {
        val aApp = WSRBEU.shared()
        val success = aApp.getValue("mosdk_facebook_txt_success")
        val aHttp = FacebookOnshareHttp(mActivity)

        aHttp.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {

                HWUtil.infoMessage(mActivity, success)
            }

            override fun onRequestError(errorcode: ZRError?) {

            }
        })

        val user_id = mUser!!.getID()
        val user_name = mUser!!.getName()
        aHttp.request(user_id, user_name, mGameUser!!)
    }

    /**
     * The error template is filled with an empty string, so any single placeholder it holds
     * disappears. The template must be configured.
     */
    override fun onShareError() {
        val aApp = WSRBEU.shared()
        val txt_error_msg = aApp.getValue("mosdk_facebook_txt_error")
        val the_message = String.format(txt_error_msg!!, "")
        HWUtil.infoMessage(mActivity, the_message)
    }

    override fun onShareCancel() {
        val aApp = WSRBEU.shared()
        val the_message = aApp.getValue("mosdk_facebook_txt_cancel")
        HWUtil.infoMessage(mActivity, the_message)
    }

    /**
     * The success message is shown before the report is sent. When the server answers, its integer
     * list is stored on the invite entry of actData. The invited ids must be non-null.
     */
    override fun onInviteSuccess(to: List<String>?) {
        val aApp = WSRBEU.shared()

        val success = aApp.getValue("mosdk_facebook_txt_success")
        HWUtil.infoMessage(mActivity, success)

        val aHttp = FacebookOninviteHttp(mActivity)

        aHttp.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {

                // Unchecked cast of the response. The invite entry must exist in actData.
                val list = aObj as MutableList<Int>
                val data = actData["3"]
                data!!.setUreward(list)

            }

            override fun onRequestError(errorcode: ZRError?) {

            }
        })

        val user_id = mUser!!.getID()
        val user_name = mUser!!.getName()
        aHttp.request(user_id, user_name, mGameUser!!, to!!)
    }

    override fun onInviteError(error: FacebookException?) {
        val aApp = WSRBEU.shared()
        val txt_error_msg = aApp.getValue("mosdk_facebook_txt_error")
        // A null error is formatted as the text "null".
        val the_message = String.format(txt_error_msg!!, error.toString())
        HWUtil.infoMessage(mActivity, the_message)
    }

    override fun onInviteCancel() {
        val aApp = WSRBEU.shared()
        val the_message = aApp.getValue("mosdk_facebook_txt_cancel")
        HWUtil.infoMessage(mActivity, the_message)
    }

    /**
     * super.show() runs before initUI, so the views exist by the time setContentView and
     * findViewById are used.
     */
    override fun show() {
        super.show()
        initUI()
    }

    override fun onBackPressed() {
        this.close()
    }

    /**
     * Both the back key and the close icon end here, and both first re-enable the floating window.
     */
    fun close() {
        WSRBEU.shared().enableFloatWondowToShow(mActivity)
        activity.dismiss()
    }

    private fun showArrow() {
    }

    /**
     * The ARG_ keys are the keys the caller uses to fill aArgs. AD_NAME names the ad info request
     * that onStop cancels.
     */
    companion object {

        const val TAG = "SnsView"

        const val ARG_AUSER = "arg.sns.user"
        const val ARG_AGAMEUSER = "arg.sns.gameuser"
        const val ARG_ASHARE = "arg.sns.share"
        const val AD_NAME = "fbshare"
    }
}
