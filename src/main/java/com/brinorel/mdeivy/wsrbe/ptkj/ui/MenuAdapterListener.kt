package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.view.View

/**
 * Called from every row's click. positon indexes the list passed to MenuAdapter.
 */
interface MenuAdapterListener {
    /**
     * 点击菜单的不同条目
     * @param positon 点击的菜单的posiiton
     */
    fun onItemClick(view: View, positon: Int)
}
