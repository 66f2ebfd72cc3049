/*
 * Shows one alert chosen by the "altertype" extra over a background layout: an announcement
 * dialog, a tips alert built from WSRBEU values, or an update dialog. Any other or missing type
 * shows only the layout. Only the update case blocks the back key.
 */
package com.brinorel.mdeivy.wsrbe.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent

import com.brinorel.mdeivy.wsrbe.DLAnnouncementDialog
import com.brinorel.mdeivy.wsrbe.DLTipDialog
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU

class WFAlterBgActivity : Activity() {
    private var mBlocksBack = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mosdk_activity_alter_background)
        val alerttype = intent.getStringExtra("altertype")
        if ("announcement" == alerttype) {
            val dialog = DLAnnouncementDialog(this)
            dialog.setCanceledOnTouchOutside(false) // 设置在点击Dialog外是否取消Dialog
            dialog.show()
        } else if ("tips" == alerttype) {
            val sdk = WSRBEU.shared()
            val title = sdk.getValue("mosdk_tip_logic_title")
            val content = sdk.getValue("mosdk_tip_logic_content")
            val confirm = sdk.getValue("mosdk_tip_logic_ok_btn_title")
            val cancle = sdk.getValue("mosdk_tip_logic_cancle_btn_title")
            val gotolink = sdk.getValue("mosdk_tip_logic_link")
            // Confirm opens the configured link only when it is non-empty and does not finish the
            // activity; cancel finishes it.
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(confirm) { _: DialogInterface?, _: Int ->
                    if (!gotolink.isNullOrEmpty()) {
                        HWUtil.openURL(this, gotolink)
                    }
                }
                .setNegativeButton(cancle) { _: DialogInterface?, _: Int -> finish() }
                .create()
            // Touches outside the alert do not close it, so one of the two buttons has to be used.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else if ("update" == alerttype) {
            // Set for the rest of this instance's life, so onKeyDown swallows every back press
            // while the update dialog is up.
            mBlocksBack = true
            val sdk = WSRBEU.shared()
            val title = sdk.getValue("mosdk_tip_logic_title")
            val content = sdk.getValue("mosdk_tip_logic_content")
            val confirm = sdk.getValue("mosdk_tip_logic_ok_btn_title")
            val gotolink = sdk.getValue("mosdk_tip_logic_link")


            val dialog = DLTipDialog(
                this,
                title,
                content,
                confirm,
                gotolink
            )
            dialog.show()
        }
    }

    /**
     * Back is consumed only in update mode; otherwise the default back handling applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && mBlocksBack) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
