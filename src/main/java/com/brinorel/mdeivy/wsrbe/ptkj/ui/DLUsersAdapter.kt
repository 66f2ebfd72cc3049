/*
 * Fills a ListView with the saved users held by the Plugin singleton, reading the count and rows
 * from it on each call rather than keeping a copy. Each row shows a reformatted display name, an
 * account-type icon and a delete button. Tapping the name reports the user through selectItem. The
 * delete button's tag holds the row position, which onClick uses to remove and save the user,
 * redraw the list and call deletedItem.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

class DLUsersAdapter(
    @SuppressLint("AppCompatCustomView")
    private val listView: ListView,
    private val listener: UsersAdapterListener?,
    private val context: Context
) : BaseAdapter(), OnClickListener {
    override fun getCount(): Int {
        val plugin = Plugin.instance()!!
        return plugin.usersCount
    }

    override fun getItem(aPosition: Int): Any {
        val plugin = Plugin.instance()!!
        return plugin.getUserAt(aPosition)!!
    }

    override fun getItemId(aPosition: Int): Long {
        val plugin = Plugin.instance()!!
        return plugin.getUserAt(aPosition)!!.id.toLong()
    }

    override fun getView(aPosition: Int, aConvertView: View?, aParent: ViewGroup): View {
        val activity = aParent.context
        var view = aConvertView
        // A recycled row is reused, and the cell layout is inflated without a parent only when
        // there is none.
        if (view == null) {
            view = LayoutInflater.from(activity)
                .inflate(R.layout.mosdk_login_form_logged_users_listview_cell_layout, null)
        }
        val user = getItem(aPosition) as LTUser
        val titleLabel = view!!.findViewById<TextView>(R.id.mosdk_login_form_logged_users_listview_cell_textview)

        // 显示名形如 "名称[ID]"，显示为 名称 + "id:XS" + ID
        val displayName = HWUtil.getDisplayName(activity, user)
        // The name must contain '[' and end with one extra character. For example, "Alice[123]"
        // splits into "Alice" and "123]", is trimmed to "123" and is shown as "Aliceid:XS123".
        val nameParts = displayName.split("[")
        var userId =  nameParts[1]
        var userName =  nameParts[0]

        userId = userId.substring(0, userId.length - 1);
        titleLabel.text = userName + "id:XS" + userId;

        titleLabel.setOnClickListener(OnClickListener {
            if (listener != null)
                listener.selectItem(aPosition, user)
        })
        val tipImage = view.findViewById<ImageView>(R.id.mosdk_login_form_logged_users_listview_cell_tip_image)

        // Guest accounts and non-quick accounts get the avatar. Quick accounts get the Facebook
        // tip when they are bound, or otherwise the Google tip when they are Google accounts.
        if (user.isGuestAccount) {
            tipImage.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_logged_user_avatar"))
        } else if (user.isQuickAccount) {
            if (user.isFacebookBound) {
                tipImage.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_facebook_tip"))
            } else if (user.isGoogleAccount) {
                tipImage.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_google_tip"))

            }
        } else {
            tipImage.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_logged_user_avatar"))
        }

        val deleleBtn: ImageButton = view.findViewById(R.id.mosdk_login_form_logged_users_listview_cell_delete_user)
        deleleBtn.background = DLImageTool.drawableNamed(activity, "mosdk_login_form_delete_logged_user")
        deleleBtn.tag = aPosition
        deleleBtn.setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        val position = v.tag.toString().toInt()
        val user = getItem(position) as LTUser
        val plugin = Plugin.instance()!!
        // Removal by id and the save happen before notifyDataSetChanged, so the redraw sees the
        // shorter list. The listener still receives the old position.
        plugin.removeUser(user.id)
        plugin.saveUsers(this.context)
        notifyDataSetChanged()
        if (listener != null) {
            listener!!.deletedItem(position, user)
        }
    }


    interface UsersAdapterListener {
        fun selectItem(item: Int, selectUser: LTUser)
        fun deletedItem(item: Int, deletedUser: LTUser)
    }


}
