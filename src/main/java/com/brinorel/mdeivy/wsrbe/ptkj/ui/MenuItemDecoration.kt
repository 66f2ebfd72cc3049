package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context

import androidx.recyclerview.widget.DividerItemDecoration

/**
 * Divider between the rows of the user center menu (MenuForm); the drawable is set with
 * setDrawable. aOrientation is RecyclerView.VERTICAL or HORIZONTAL.
 */
class MenuItemDecoration(aContext: Context, aOrientation: Int) : DividerItemDecoration(aContext, aOrientation)
