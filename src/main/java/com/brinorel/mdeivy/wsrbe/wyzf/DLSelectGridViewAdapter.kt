/*
 * Shows each style code in `data` as an image button in a grid cell and turns taps back into
 * listener callbacks. `getView` tags each button with its code and sets its background from
 * `getResourceDrawable`. `onClick` reads that tag, calls the matching `select` method on
 * `adapterListener`, then finishes `aActivity`. The companion `getDisCountResourceDrawable` picks
 * a discount icon from the same codes, and `DLSelectStyleActivity` calls it for its discount
 * panel.
 */
package com.brinorel.mdeivy.wsrbe.wyzf

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

/**
 * Keeps the activity, code array and listener from the base adapter and replaces its `getView` and
 * `onClick`.
 */
class DLSelectGridViewAdapter
    // GridView adapter.
    (aActivity:Activity?, data:Array<String>, adapterListener:SelectPtSytleListViewAdapter.SelectPtSytleListViewAdapterListener?) : SelectPtSytleListViewAdapter(aActivity, data, adapterListener) {

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): String {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // `InflateParams` is suppressed because the cell is inflated with a null root, so the root
    // layout params in the XML are not resolved against the grid.
    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled cell is reused as is; only a missing view is inflated.
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.mosdk_wyzf_select_pt_style_listview_cell, null)
        }

        val data_style = data[position]

        val section_btn = convertView!!.findViewById<View>(R.id.mosdk_wpt_select_pt_style_listview_cell_btn) as ImageButton
        section_btn.background = getResourceDrawable(data_style)
        // Every button shares this adapter as click listener, so the tag is the only way `onClick`
        // can tell the cells apart. It is reset on every bind, so recycled cells never keep an old
        // code.
        section_btn.tag = data_style
        section_btn.setOnClickListener(this)
        return convertView
    }

    // The name starts at the default n drawable. A null type and any unlisted code, such as "f",
    // keep that default. For example, "h1" and "j1" both resolve to "mosdk_activity_style_j1".
    private fun getResourceDrawable(type: String?): Drawable? {
        var name = "mosdk_activity_style_n"
        if(type == null){
            return DLImageTool.drawableNamed(aActivity, name)
        }
        when (type) {
            "b" -> name = "mosdk_activity_style_n"
            "c" -> name = "mosdk_activity_style_c"
            "d" -> name = "mosdk_activity_style_d"
            "e" -> name = "mosdk_eactivity_style_e"
            "g" -> name = "mosdk_activity_style_g"
            "h", "j" -> name = "mosdk__activity_style_j"
            "l" -> name = "mosdk_activity_style_n"
            "m" -> name = "mosdk_activity_style_n"
            "n" -> name = "mosdk_activity_style_n"

            "b1" -> name = "mosdk_activity_style_n1"
            "c1" -> name = "mosdk_activity_style_c1"
            "d1" -> name = "mosdk_activity_style_d1"
            "e1" -> name = "mosdk_eactivity_style_e1"
            "g1" -> name = "mosdk_activity_style_g1"
            "h1", "j1" -> name = "mosdk_activity_style_j1"
            "l1", "m1", "n1" -> name = "mosdk_activity_style_n1"
            "nn" -> name = "mosdk_activity_style_nn"
            "nn1" -> name = "mosdk_activity_style_nn1"
        }
        return DLImageTool.drawableNamed(aActivity, name)
    }

    // With no listener the tap is ignored and the activity stays open. A code ending in "1" calls
    // the same callback as its base letter. "nn" and "nn1" call `select_n`, and any other code
    // calls `select_unkown`.
    override fun onClick(v: View) {
        if (adapterListener == null) return

        // The cast relies on `getView` having stored a String tag.
        val type = v.tag as String

        when (type) {
            "nn" -> adapterListener!!.select_n()
            "b" -> adapterListener!!.select_b()
            "c" -> adapterListener!!.select_c()
            "d" -> adapterListener!!.select_d()
            "e" -> adapterListener!!.select_e()
            "f" -> adapterListener!!.select_f()
            "g" -> adapterListener!!.select_g()
            "h" -> adapterListener!!.select_h()
            "j" -> adapterListener!!.select_j()
            "l" -> adapterListener!!.select_l()
            "m" -> adapterListener!!.select_m()
            "n" -> adapterListener!!.select_n()
            "nn1" -> adapterListener!!.select_n()

            "b1" -> adapterListener!!.select_b()
            "c1" -> adapterListener!!.select_c()
            "d1" -> adapterListener!!.select_d()
            "e1" -> adapterListener!!.select_e()
            "g1" -> adapterListener!!.select_g()
            "h1" -> adapterListener!!.select_h()
            "j1" -> adapterListener!!.select_j()
            "l1" -> adapterListener!!.select_l()
            "m1" -> adapterListener!!.select_m()
            "n1" -> adapterListener!!.select_n()
            else -> adapterListener!!.select_unkown()
        }
        // This runs after every dispatched tap, including the `select_unkown` one, so the picker
        // closes once a choice is reported.
        aActivity?.finish()
    }

    companion object {

        /**
         * A null type is treated as "n". Unlisted codes such as "h" or "nn" fall back to the n
         * icon. The "c" and "e" codes resolve to activity style drawables rather than
         * `discount_des` names.
         */
        @JvmStatic
        fun getDisCountResourceDrawable(aContext: Context, type: String?): Drawable? {
            var type = type
            if (type == null) {
                type = "n"
            }
            var name = "mosdk_discount_des_icon_n"
            when (type) {
                "g", "g1" -> name = "mosdk_discount_des_icon_g"
                "b", "b1", "n", "n1" -> name = "mosdk_discount_des_icon_n"
                "c", "c1" -> name = "mosdk_activity_style_c"
                "d", "d1" -> name = "mosdk_discount_des_icon_d"
                "e", "e1" -> name = "mosdk_eactivity_style_e"
            }
            return DLImageTool.drawableNamed(aContext, name)
        }
    }

}
