/*
 * Base dialog for the forms QWActivity shows and stacks: it keeps the owning activity, reports
 * that activity's orientation, and is made non-cancelable in both constructors.
 */
package com.brinorel.mdeivy.wsrbe.ui

import android.app.Dialog
import android.content.res.Configuration
import android.view.Window

open class QYForm : Dialog {
    var activity: QWActivity
        protected set

    val isPORTRAIT: Boolean
        get() = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    constructor(aActivity: QWActivity) : super(aActivity) {
        this.activity = aActivity
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        val decorView = window!!.decorView
        decorView.setPadding(0, 0, 0, 0)
    }

    /**
     * The themed variant skips the no-title request and the padding reset, so the window keeps
     * whatever its theme gives.
     */
    constructor(aActivity: QWActivity, theme: Int) : super(aActivity, theme) {
        this.activity = aActivity
        setCancelable(false)
    }

}
