/*
 * A base adapter that shows style code strings, one inflated cell per code, and sends button taps
 * to a `SelectPtSytleListViewAdapterListener`. Its fields are internal vars, so
 * `DLSelectGridViewAdapter` reuses them and overrides `getView` and `onClick`. Each bound button
 * carries its code as a tag, and the shared `onClick` reads that tag to pick the callback. This
 * version sets no button background and never finishes the activity.
 */
package com.brinorel.mdeivy.wsrbe.wyzf

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.YQConstants

open class SelectPtSytleListViewAdapter
    // ListView adapter.
    (internal var aActivity: Activity?, internal var data: Array<String>, internal var adapterListener: SelectPtSytleListViewAdapterListener?) : BaseAdapter(), View.OnClickListener, YQConstants {

    /**
     * 回调接口
     *
     */
    interface SelectPtSytleListViewAdapterListener {
        /**
         * There is one callback per code handled by `onClick`; `select_unkown` covers every other
         * code.
         */
        fun select_b()

        fun select_c()

        fun select_d()

        fun select_e()

        fun select_f()

        fun select_g()

        fun select_h()

        fun select_j()

        fun select_l()

        fun select_m()

        fun select_n()

        fun select_nn()

        fun select_unkown()
    }

    override fun getCount(): Int {
        if (data == null) return 0
        return data!!.size
    }

    override fun getItem(position: Int): String {
        return data!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView =
                LayoutInflater.from(parent.context).inflate(R.layout.mosdk_wyzf_select_pt_style_listview_cell, null)
        }

        // The code is read for this position and stored as the button tag.
        val data_style = data!![position]

        val section_btn =
            convertView!!.findViewById<View>(R.id.mosdk_wpt_select_pt_style_listview_cell_btn) as ImageButton
        section_btn.tag = data_style
        section_btn.setOnClickListener(this)
        return convertView
    }

    // A null listener makes taps do nothing. Here "nn" calls `select_nn`. Codes ending in "1" are
    // not listed, so they reach `select_unkown`.
    override fun onClick(v: View) {
        if (adapterListener == null) return

        val type = v.tag as String

        when (type) {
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
            "nn" -> adapterListener!!.select_nn()
            else -> adapterListener!!.select_unkown()
        }
    }

}
