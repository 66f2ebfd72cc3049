/*
 * Shows a promotional dialog with a title, a remote content image and a go button, filled either
 * from configuration values chosen by an activity type or from values passed in directly. When the
 * go button is pressed it sends a reward request for the current user, role and server through
 * ActivityRewardHttp, then opens the configured link in HNWLoaderActivity. The constructors only
 * store the title, image URL, button text, link and activity id; onCreate builds the views from
 * them.
 */
package com.brinorel.mdeivy.wsrbe

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.activitymode.ActivityRewardHttp
import com.brinorel.mdeivy.wsrbe.facebook.Share
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

class DLActivityDialog : QYForm
{
    private var title: String? = null;
    private var contentimageUrl: String? = null;
    private var goBTN_title: String? = null;
    private var ok_link: String? = null;
    private var gameRole: String? = null;
    private var serverID: String? = null;
    private var activityId: String? = null;
    private var mShare: Share? = null;
    private var mUser: LTUser? = null;
    private var mGameUser: TQGameUser? = null;


    // Builds the dialog from an argument map keyed by the ARG_ constants. A type equal to
    // Activity_type_model2 or Activity_type_model3 selects that model's configuration keys; any
    // other type, or none, leaves the title, image, button text, link and activity id null.
    constructor(aActivity: QWActivity,aArgs:HashMap<String,Any>) : super(aActivity,R.style.mosdk_style_update_tipDialog)
    {
        this.activity = aActivity;
        mShare = aArgs[ARG_ASHARE] as Share?;
        mUser = aArgs[ARG_AUSER] as LTUser?;
        mGameUser = aArgs[ARG_AGAMEUSER] as TQGameUser?;
        val wsrbeu = WSRBEU.shared();
        val activityType = aArgs[ARG_Activity_type] as String?
        if( activityType == Activity_type_model2)
        {
            title = wsrbeu.getValue("mosdk_model_model2_title");
            contentimageUrl = wsrbeu.getValue("mosdk_model_model2_image ");
            goBTN_title = wsrbeu.getValue("mosdk_model_model2_buttonword");
            ok_link = wsrbeu.getValue("mosdk_model_model2_link");
            activityId = wsrbeu.getValue("mosdk_model_model2_activityId");
        }
        else if( activityType == Activity_type_model3)
        {
            title = wsrbeu.getValue("mosdk_model_model3_title");
            contentimageUrl = wsrbeu.getValue("mosdk_model_model3_image ");
            goBTN_title = wsrbeu.getValue("mosdk_model_model3_buttonword");
            ok_link = wsrbeu.getValue("mosdk_model_model3_link");
            activityId = wsrbeu.getValue("mosdk_model_model3_activityId");
        }

        // The map must carry a TQGameUser under ARG_AGAMEUSER; without it the non-null assertion
        // throws and the dialog is never built.
        serverID = mGameUser!!.serverId;
        gameRole = mGameUser!!.roleId;
    }

    companion object {
        const val Activity_type_model2 = "Activity_type_model2"
        const val Activity_type_model3 = "Activity_type_model3"
        const val ARG_Activity_type = "arg.sns.ARG_Activity_type"
        // 需要传入的参数
        const val ARG_ASHARE = "arg.sns.share"
        const val ARG_AUSER = "arg.sns.user"
        const val ARG_AGAMEUSER = "arg.sns.gameuser"
    }

    // Takes every display value directly instead of from configuration; the share, user and game
    // user fields stay null.
    constructor(activity: QWActivity, title: String?, contentimageUrl: String?, goBTN_title: String?, ok_link: String?, gameRole: String, serverid: String, activityId: String?) : super(activity,R.style.mosdk_style_update_tipDialog)
    {
        this.activity = activity;
        this.title = title;
        this.contentimageUrl = contentimageUrl;
        this.goBTN_title = goBTN_title;
        this.ok_link = ok_link;
        this.gameRole = gameRole;
        serverID = serverid;
        this.activityId = activityId;
    }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The layout must be set before any findViewById below, or those lookups find nothing.
            setContentView(R.layout.mosdk_activity_form_layout)
            // 加载背景图片
            var imageView = findViewById<ImageView>(R.id.mosdk_activity_two_dot_image_0)
            if (imageView != null) {
              imageView!!.setImageDrawable( DLImageTool.drawableNamed(this.activity,"mosdk_activity_two_bg_image"))
            }
            imageView = findViewById<ImageView>(R.id.mosdk_activity_two_dot_image_1)
            if (imageView != null) {
                imageView!!.setImageDrawable( DLImageTool.drawableNamed(this.activity,"mosdk_activity_two_dot_image"))
            }
            imageView = findViewById<ImageView>(R.id.mosdk_activity_two_dot_image_2)
            if (imageView != null) {
                imageView!!.setImageDrawable( DLImageTool.drawableNamed(this.activity,"mosdk_activity_two_dot_image"))
            }


            // ##### 关闭按钮信息显示
            // 将图片显示到ImageView中
            val mCloseButtonImage =  DLImageTool.drawableNamed(this.activity,"mosdk_activity_two_close_btn_bg")
            val closeButton = findViewById<View>(R.id.mosdk_id_activity_model2_close_btn)
            if (closeButton != null) {
                closeButton!!.setBackground(mCloseButtonImage)
            }
            //#####标题
            val mTitleTextView = findViewById<TextView>(R.id.mosdk_id_activity_model2_title)
            // A null title, as when the type matched neither model, leaves the text view empty.
            mTitleTextView.text = this.title
            //#####Close 按钮事件处理
            val mDialog = this
            val mCloseButton = findViewById<Button>(R.id.mosdk_id_activity_model2_close_btn)
            mCloseButton.setOnClickListener { v -> mDialog.dismiss() }
            // #####内容图片加载
            val mContentImageView =findViewById<ImageView>(R.id.mosdk_id_activity_model2_content_imageview)

            // The image is requested by URL and applied only through the listener, so the content
            // view stays blank until the loader reports status 0, and stays blank on any other
            // status.
            val mBitmpLoad = KBImageLoader(this.activity)
            mBitmpLoad.setEventListener(object :  KBImageLoader.imageLoaderEventListener{
                override fun imageLoaderComplete(aStatus: Int, aBitmap: Bitmap?) {
                    // 0 表示加载成功
                    if(aStatus == 0)
                    {
                        mContentImageView.setImageBitmap(aBitmap)
                    }
                }
            })
            mBitmpLoad.loadImage(contentimageUrl)

            val mWSRBEU = WSRBEU.shared()
            val mGoButton = findViewById<Button>(R.id.mosdk_id_activity_model2_go_btn)
            mGoButton.text = goBTN_title
            mGoButton.setOnClickListener {
                // These values are read when the button is clicked, not when the dialog is built,
                // so they reflect the configuration and user at that moment; a missing app id or
                // user makes the non-null assertions throw.
                val appId = mWSRBEU.getValue("mosdk_morlia_app_id");
                val activityId = mDialog.activityId;
                val packageName = mDialog.activity.packageName;
                val userId = mWSRBEU.getUser()!!.ID;
                val gameRole = mDialog.gameRole;
                val serverId = mDialog.serverID;
                val http = ActivityRewardHttp(mDialog.activity);
                http.setEventLister(object: KHBaseHttpInterface {
                    override fun onRequestFinish(aRet: Int, aObj: Any?) {

                    }

                    override fun onRequestError(errorcode: ZRError?) {

                    }
                })
                // The link is opened right after the request is sent, without waiting for the
                // listener, so the page opens whatever the request's outcome.
                http.request(appId!!,activityId,packageName,userId,gameRole,serverId);
                mDialog.open(mDialog.ok_link)
            }
        }


    // Starts HNWLoaderActivity with the given URL under the extra key urlforload; a null URL is
    // still put into the bundle, as null.
    private fun open(uString : String?) {
        val authHintIntent = Intent(this.activity.applicationContext,
            HNWLoaderActivity::class.java)
        val b = Bundle()
        b.putString("urlforload", uString)
        authHintIntent.putExtras(b)
        this.activity.startActivity(authHintIntent)
    }
}
