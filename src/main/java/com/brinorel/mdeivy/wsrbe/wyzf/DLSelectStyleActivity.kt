/*
 * Shows the style picker screen. It reads the product extras from the intent and builds the grid
 * from the comma-separated WSRBEU value "mosdk_gppackage_ty_options". The grid adapter gets the
 * plugin as its listener. A content text and a discount panel appear only when their config flags
 * equal "Y". Everything after the close button setup runs only when the intent carries
 * "productID". `showDiscountView` reads `mOP` and `mDP`, so it must run after `onCreate` assigns
 * them.
 */
package com.brinorel.mdeivy.wsrbe.wyzf

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

class DLSelectStyleActivity : Activity() {
    /**
     * Set from the intent but not read anywhere else in this class.
     */
    private var mProductId: String = ""
    /**
     * Stays empty when the "origin" extra is missing, so the price labels then show only their
     * prefix.
     */
    private var mOP = "" //原价
    private var mDP = "" //折扣价
    private var mGridView: GridView? = null
    private var mAdapter: DLSelectGridViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mosdk_activity_d_l_select_pt_style)

        val close_btn = this.findViewById<Button>(R.id.mosdk_select_pt_activity_close_btn)
        close_btn.background = DLImageTool.drawableNamed(applicationContext, "mosdk_select_pt_activity_close_btn_bg")
        val icon = this.findViewById<ImageView>(R.id.mosdk_select_dicount_iocon)
        // A default icon. `showDiscountView` replaces it when a discount type is configured.
        icon.setImageDrawable(DLImageTool.drawableNamed(applicationContext, "mosdk_select_pt_discount_des_icon_c"))

        // Closing here finishes without calling any listener callback.
        close_btn.setOnClickListener { finish() }

        val mIntent = intent
        // Without a "productID" extra none of the block runs: no title, no adapter, and the grid
        // stays empty.
        mIntent.getStringExtra("productID")?.let{productID ->
            mProductId = productID
            mIntent.getStringExtra("origin")?.let{originPrice ->
                mOP = originPrice
            }

            mIntent.getStringExtra("discount")?.let { discountPrice ->
                mDP = discountPrice
            }

            mIntent.getStringExtra("title")?.let{title ->
                val titleView = findViewById<TextView>(R.id.mosdk_select_pt_activity_title)
                titleView.text = title
            }

            val wyzfU = WSRBEU.shared()
            val styleOptions = wyzfU.getValue("mosdk_gppackage_ty_options")
            // The plugin may be null; the adapter then ignores taps. The options value must be
            // present, since `!!` throws on null. Splitting "b,c1,nn" gives three cells.
            val plugin = wyzfU.getPlugin("com.brinorel.mdeivy.wsrbe.wyzf.Plugin") as com.brinorel.mdeivy.wsrbe.wyzf.Plugin?
            val data = styleOptions!!.split(",").toTypedArray()

            mAdapter = DLSelectGridViewAdapter(this@DLSelectStyleActivity, data, plugin)

            mGridView = findViewById(R.id.mosdk_select_pt_gridview)
            mGridView!!.adapter = mAdapter

            //是否展示额外信息
            // content des
            if ("Y" == wyzfU.getValue("mosdk_gppackage_tpt_content_des_enable")) {
                showContentDes()
            }
            if ("Y" == wyzfU.getValue("mosdk_gppackage_tpt_discount_enable")) {
                showDiscountView()
            }
        }
    }

    private fun showContentDes() {
        val tv = findViewById<TextView>(R.id.mosdk_select_pt_activty_content_des)
        // The text comes straight from config each time the panel is shown.
        val content = WSRBEU.shared().getValue("mosdk_gppackage_tpt_content_des_text")
        tv.text = content
        tv.visibility = View.VISIBLE
    }

    private fun showDiscountView() {
        val discountView = findViewById<RelativeLayout>(R.id.mosdk_select_pt_activity_discount_view)
        // The panel is made visible before it is filled, so it shows even if a label stays empty.
        discountView.visibility = View.VISIBLE

        // title
        val title = HWUtil.getLocalizedString(applicationContext, "mosdk_platform_str_select_pt_style_discount_view_title_pre")
        (findViewById<View>(R.id.mosdk_select_pt_p_title) as TextView).text = "$title$mOP"
        // discount type
        val dis_type = HWUtil.getLocalizedString(applicationContext, "mosdk_platform_str_select_pt_style_discount_view_discount_type")
        val dis_icon_des = findViewById<TextView>(R.id.mosdk_select_dicount_iocon_des)
        dis_icon_des.text = dis_type

        // discount icon
        val discount_type = WSRBEU.shared().getValue("mosdk_gppackage_tpt_discount_type")
        // With no configured type, the default icon set in `onCreate` stays.
        if (discount_type != null) {
            val iv = findViewById<ImageView>(R.id.mosdk_select_dicount_iocon)
            iv.setImageDrawable(DLSelectGridViewAdapter.getDisCountResourceDrawable(applicationContext, discount_type))
        }

        val origin_pri_pre = HWUtil.getLocalizedString(applicationContext, "mosdk_platform_str_select_pt_style_discount_view_origin_pri_pre")
        val originPriceLabel = findViewById<TextView>(R.id.mosdk_select_pt_origin_pri_label)
        // The label is the localized prefix joined directly with `mOP`, with no separator added.
        originPriceLabel.text = "$origin_pri_pre$mOP"

        val discount_pri_pre = HWUtil.getLocalizedString(applicationContext, "mosdk_platform_str_select_pt_style_discount_view_discount_pri_pre")
        val discountPriceLabel = findViewById<TextView>(R.id.mosdk_select_pt_dicount_pri_label)
        // Built the same way, from `mDP`.
        discountPriceLabel.text = "$discount_pri_pre$mDP"
    }
}
