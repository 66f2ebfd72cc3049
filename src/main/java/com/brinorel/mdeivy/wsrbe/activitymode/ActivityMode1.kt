/*
 * Shows a dialog for a configured promotional activity. onCreate inflates the layout, then fills
 * the reward button label, the description text and the content image from WSRBEU.shared() values
 * read through the mosdk_fw_ca_* keys. The user and game user come from the argument map in init
 * and are used only when the reward button is tapped. That tap fires an ActivityRewardHttp request
 * and opens the activity URL in HNWLoaderActivity. One button toggles a description panel and
 * another hides it, with desIsAppeared tracking its state. Closing, by button or back key,
 * re-enables the float window before dismissing.
 */
package com.brinorel.mdeivy.wsrbe.activitymode

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.brinorel.mdeivy.wsrbe.HNWLoaderActivity
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KBImageLoader
import com.brinorel.mdeivy.wsrbe.KHBaseHttpInterface
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

class ActivityMode1  (
        private val mActivity: QWActivity,
        aArgs: HashMap<String, Any>
) : QYForm(mActivity, HWUtil.getStyleIdentifier(mActivity, "CustomDialog")), YQConstants {

    private val mContext: Context = getContext()
    var mUser: LTUser?                  = null
    var mGameUser: TQGameUser?          = null
    var tableTypes: Array<String>?      = null
    /**
     * True while the description panel has been shown by the toggle button; both description
     * buttons update it so the toggle stays in step with the panel.
     */
    private var desIsAppeared: Boolean  = false


    /**
     * Configuration keys passed to WSRBEU.getValue; they are lookup names, not the displayed text.
     */
    private val mosdk_fw_ca_title                             = "mosdk_fw_ca_title"
    private val mosdk_fw_ca_content_image_url                 = "mosdk_fw_ca_content_image_url"
    private val mosdk_fw_ca_rewardBtn_title                   = "mosdk_fw_ca_rewardBtn_title"
    private val mosdk_fw_ca_activity_description_btn_title    = "mosdk_fw_ca_activity_description_btn_title"
    private val mosdk_fw_ca_activity_description              = "mosdk_fw_ca_activity_description"
    private val mosdk_fw_ca_activity_url                      = "mosdk_fw_ca_activity_url"
    private val mosdk_fw_ca_activity_id                       = "mosdk_fw_ca_activity_id"
    private val mosdk_fw_ca_activity_success_tip              = "mosdk_fw_ca_activity_success_tip"
    private val mosdk_fw_ca_activity_fail_tip                 = "mosdk_fw_ca_activity_fail_tip"



    init {
        // A missing key leaves the field null, while a value of another type makes the cast throw
        // during construction.
        mUser      = aArgs[ARG_AUSER] as LTUser?
        mGameUser  = aArgs[ARG_AGAMEUSER] as TQGameUser?
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mosdk_common_activity_mode1_layout)

        val closeBtn = this.findViewById(R.id.id_mosdk_activity_close_activity_btn) as Button
        closeBtn.setBackground(DLImageTool.drawableNamed(getContext(), "mosdk_common_activity_close_actvity_btn_bg"))
        closeBtn.setOnClickListener {
            this@ActivityMode1.close()
        }

        val wsrbeu =  WSRBEU.shared()
        val gotoActivityTitle = wsrbeu.getValue(mosdk_fw_ca_rewardBtn_title)
        val gotoActivityButton = this.findViewById(R.id.id_mosdk_activity_mode1_goto_activity_btn) as Button
        gotoActivityButton.setText(gotoActivityTitle)
        gotoActivityButton.setOnClickListener{
            val moAppID = wsrbeu.getValue("mosdk_morlia_app_id")
            val activityId = wsrbeu.getValue(mosdk_fw_ca_activity_id)
            val packagename = mActivity.getPackageName()
            // Both !! checks throw if no user is logged in or no game user was passed in aArgs, so
            // the tap fails before any request is sent.
            val user = wsrbeu.getUser()!!
            val userId = user.getID()
            val gameRole = mGameUser!!.roleId
            val gameserver = mGameUser!!.serverId
            var http = ActivityRewardHttp(mActivity)
            // Both callbacks are empty, so neither the reward result nor an error changes this
            // dialog.
            http.setEventLister(object :  KHBaseHttpInterface{
                override fun onRequestFinish(aRet: Int, aObj: Any?) {
                }
                override fun onRequestError(errorcode: ZRError) {
                }
            })
            // Without an app id no reward request is sent, but the URL below still opens; opening
            // the page does not wait for the request to finish.
            if(moAppID != null){
                http.request(moAppID,  activityId,  packagename,  userId, gameRole, gameserver)
            }
            this@ActivityMode1.open(wsrbeu.getValue(mosdk_fw_ca_activity_url))
        }


        val activityDescriptionContainerView = findViewById(R.id.id_mosdk_activity_mode1_decription_view) as RelativeLayout
        val activityDescriptionBtnTitle =  wsrbeu.getValue(mosdk_fw_ca_activity_description_btn_title)
        var activityDescriptionString =  wsrbeu.getValue(mosdk_fw_ca_activity_description)
        val activityDescription = findViewById(R.id.id_mosdk_activity_mode1_description_content_textview) as TextView
        activityDescription.setText(activityDescriptionString)

        desIsAppeared = false
        val activityDescriptionBtn = findViewById(R.id.id_mosdk_activity_mode1_show_description_btn) as Button
        activityDescriptionBtn.setBackground(DLImageTool.drawableNamed(getContext(), "mosdk_common_activity_show_actvity_des_btn_bg"))
        // Flips the panel on each tap, hidden to visible and back, with the flag toggled after the
        // change.
        activityDescriptionBtn.setOnClickListener {
            if(desIsAppeared) {
                activityDescriptionContainerView.setVisibility(View.GONE)
            } else {
                activityDescriptionContainerView.setVisibility(View.VISIBLE)
            }
            desIsAppeared = !desIsAppeared
        }
        val colseDescriptionBtn = findViewById(R.id.id_mosdk_activity_mode1_close_descripyion_btn) as Button
        colseDescriptionBtn.setBackground(DLImageTool.drawableNamed(getContext(), "mosdk_common_activity_close_actvity_des_btn_bg"))
        colseDescriptionBtn.setOnClickListener{
            activityDescriptionContainerView.setVisibility(View.GONE)
            // Resetting the flag means the next toggle tap shows the panel again instead of hiding
            // an already hidden one.
            desIsAppeared = false
        }


        val contentImageView = findViewById(R.id.id_mosdk_activity_mode1_content_image_view) as ImageView
        val mImageLoader = KBImageLoader(activity)
        mImageLoader.setEventListener(object : KBImageLoader.imageLoaderEventListener {
            override fun imageLoaderComplete(aStatus: Int, aBitmap: Bitmap?) {
                // Only status 0 sets the bitmap; any other status leaves the image view as the
                // layout left it.
                if (aStatus == 0) {
                    contentImageView.setImageBitmap(aBitmap)
                }
            }
        })
        val imageUrl = wsrbeu.getValue(mosdk_fw_ca_content_image_url)
        // Fall back to a default image when no content image is configured
        var localImageUrl = ""
        if(imageUrl == null || imageUrl.length == 0) {
            localImageUrl = "http://img5.duitang.com/uploads/item/201411/26/20141126144404_dc5Qk.png"
        } else {
            localImageUrl = imageUrl
        }
        // The result reaches the image view through the listener registered above, not through
        // this call.
        mImageLoader.loadImage(localImageUrl)

    }

    private fun getTitle(tableType: String): String? {
        val wsrbeu =  WSRBEU.shared()
        return wsrbeu.getValue(mosdk_fw_ca_title)
    }

    private fun getIndex(type: String): Int {
        for (i in 0 until tableTypes!!.size) {
            if (tableTypes!![i] == type) return i
        }
        return 0
    }

    override fun show() {
        super.show()
    }


    /**
     * Hands the URL to HNWLoaderActivity under the "urlforload" extra; a null URL is stored as a
     * null extra.
     */
    private fun open(uString: String?) {
        val intent = Intent(mActivity.getApplicationContext(), HNWLoaderActivity::class.java)
        val bundle = Bundle()
        bundle.putString("urlforload", uString)
        intent.putExtras(bundle)
        mActivity.startActivity(intent)
    }
    /**
     * Routes the back key through close, so it also re-enables the float window instead of only
     * dismissing.
     */
    override fun onBackPressed() {
        this.close()
    }

    /**
     * Restores float window display for mActivity first, then dismisses; the !! throws if activity
     * is null.
     */
    fun close() {
        WSRBEU.shared().enableFloatWondowToShow(mActivity)
        activity!!.dismiss()
    }

    companion object {
        const val AD_NAME = "fbshare"
        /**
         * Keys the caller uses in aArgs; init reads the user and game user entries under these
         * two.
         */
        const val ARG_AUSER = "arg.sns.user"
        const val ARG_AGAMEUSER = "arg.sns.gameuser"
        const val ARG_ASHARE = "arg.sns.share"
        const val TAG = "SnsView"
    }
}
