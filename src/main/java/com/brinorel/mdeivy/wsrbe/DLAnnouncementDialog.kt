/*
 * Shows an announcement dialog with a title, a column of item buttons and a content area, all
 * filled from WSRBEU configuration values. Item titles come from one comma-separated value and
 * each item's text from a per-index key, and the dialog hands both lists to
 * DLAnnouncementListViewAdapter, which swaps the content area when a button is pressed.
 * getContentString turns a raw content value into styled text with links and is shared with the
 * adapter.
 */
package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

class DLAnnouncementDialog : Dialog {
    private var closeActionClickListener: View.OnClickListener? = null
    private var activity: Activity? = null

    constructor(activity: Activity) : super(
        activity,
        R.style.mosdk_style_update_tipDialog
    ) {
        this.activity = activity
    }

    constructor(activity: Activity, closeActionListener: View.OnClickListener?) : super(
        activity,
        R.style.mosdk_style_update_tipDialog
    ) {
        this.activity = activity
        this.closeActionClickListener = closeActionListener
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mosdk_announcement_tip_layout)
        // 加载背景图片
        val mDialog = this
        val mDialogHeadBGImage = DLImageTool.drawableNamed(this.context, "mosdk_common_activity_close_actvity_btn_bg")
        val mCloseBTN = findViewById<Button>(R.id.mosdk_id_announcement_form_header_close_button)
        mCloseBTN.background = mDialogHeadBGImage
        // The optional close listener runs only after dismiss has been called on the dialog.
        mCloseBTN.setOnClickListener { v ->
            mDialog.dismiss()
            if (mDialog.closeActionClickListener != null) {
                mDialog.closeActionClickListener!!.onClick(v)
            }
        }
        val mWSRBEU = WSRBEU.shared()
        var mlabelStr = mWSRBEU.getValue("mosdk_announcement_title")
        val mLabel = findViewById<TextView>(R.id.mosdk_id_announcement_form_headr_title_textview)
        mLabel.text = mlabelStr
        mlabelStr = mWSRBEU.getValue("mosdk_announcement_items")
        if (mlabelStr == null) {
            // With no configured list, this fallback gives four items named a to d.
            mlabelStr = "a,b,c,d"
        }

        val tcont_key_Arr = mlabelStr!!.split(",").toTypedArray()
        val tcont_content = arrayOfNulls<String>(tcont_key_Arr.size)
        for (index in tcont_key_Arr.indices) {
            // Content keys follow item positions, not titles: with three titles the keys are
            // mosdk_announcement_content_0 to _2, and a missing key gets a numbered placeholder.
            var tcont_content_cellStr = mWSRBEU.getValue("mosdk_announcement_content_$index")
            if (tcont_content_cellStr == null) {
                tcont_content_cellStr = "公告内容 $index"
            }
            tcont_content.set(index, tcont_content_cellStr)
        }
        val mContentView = findViewById<TextView>(R.id.mosdk_id_announcement_content_texview)
        mContentView.movementMethod = LinkMovementMethod.getInstance()
        // The first item's content is shown at start, matching the adapter, which marks row 0 as
        // selected.
        if (tcont_content.size > 0) {
            val content = getContentString(tcont_content[0])
            mContentView.text = content
        }
        val mContentListView = findViewById<ListView>(R.id.mosdk_id_announcement_content_items_listview)
        // requireNoNulls cannot fail here because the loop above filled every slot.
        val mlabelAdapter = DLAnnouncementListViewAdapter(this.activity!!, mContentListView, mContentView, tcont_key_Arr.toList(), tcont_content.requireNoNulls().toList())
        mContentListView.adapter = mlabelAdapter
        findViewById<TextView>(R.id.mosdk_id_announcement_form_headr_title_textview).bringToFront()
    }

    companion object {

        @JvmStatic
        fun getContentString(originString: String?): Spanned? {
            if (null == originString || originString.length == 0) return null
            val builder = StringBuilder()
            val components = originString!!.split("=\\+=").toTypedArray()
            for (component in components) {
                if (component.startsWith("http") || component.startsWith("www")) {
                    builder.append("<a href=")
                    builder.append(component)
                    builder.append(">")
                    builder.append(component)
                    builder.append("</a>")
                } else {
                    builder.append("<b>")
                    builder.append(component)
                    builder.append("</b>")
                }
            }
            var tString: Spanned? = null
            val result = builder.toString()
            if (result.length > 0) {
                tString = Html.fromHtml(result)
            }
            return tString
        }
    }
}
