/*
 * Builds its layout in code in onCreate: an optional bold title, a content text inside a scroll
 * view that takes the remaining height, and a full-width button. The window is made transparent so
 * the rounded white background shows, and it is sized to 80% of the screen width. Confirm only
 * hands the link to HWUtil.openURL.
 */
package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Forced-update tip: a title, a text and one button that opens the update link. It cannot be
 * cancelled and stays open after the link is opened, so the game cannot go on without updating.
 */
class DLTipDialog(
    private val activity: Activity,
    private val tipTitle: String?,
    private val content: String?,
    private val confirm: String?,
    private val link: String?
) : Dialog(activity, R.style.mosdk_style_update_tipDialog) {

    init {
        // Both calls are needed: setCancelable(false) blocks Back, and
        // setCanceledOnTouchOutside(false) blocks taps beside the window.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context
        val pad = dp(16f)

        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        val bg = GradientDrawable()
        bg.setColor(Color.WHITE)
        bg.cornerRadius = dp(8f).toFloat()
        root.background = bg

        // A null or empty title adds no view at all, so the text moves up.
        if (!tipTitle.isNullOrEmpty()) {
            val titleView = TextView(ctx)
            titleView.text = tipTitle
            titleView.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_black_color))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            titleView.setTypeface(titleView.typeface, Typeface.BOLD)
            titleView.gravity = Gravity.CENTER
            root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // A long text scrolls, so the button stays on screen.
        val scroll = ScrollView(ctx)
        val contentView = TextView(ctx)
        contentView.text = content ?: ""
        contentView.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_black_color))
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        contentView.setPadding(0, pad, 0, pad)
        scroll.addView(contentView)
        // Height 0 with weight 1 gives the scroll the space left after the title and the button,
        // so the button is never pushed off.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val button = Button(ctx)
        // A null or empty confirm label falls back to the platform's OK text.
        button.text = if (confirm.isNullOrEmpty()) ctx.getString(android.R.string.ok) else confirm
        button.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_blue_color))
        button.setOnClickListener { onConfirm() }
        root.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)
        // The transparent window background lets the 8dp rounded corners show. The width is 80% of
        // the display, so 1080 px gives 864.
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val metrics = ctx.resources.displayMetrics
            it.setLayout((metrics.widthPixels * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun onConfirm() {
        val url = link
        // A null or empty link makes the button do nothing.
        if (url != null && url.isNotEmpty()) {
            HWUtil.openURL(activity, url)
        }
    }

    /**
     * Fractions are dropped by toInt, so 7dp at density 1.5 gives 10, not 11.
     */
    private fun dp(value: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
    }
}
