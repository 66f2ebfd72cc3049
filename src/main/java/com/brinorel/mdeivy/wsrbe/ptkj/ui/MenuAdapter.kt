/*
 * Drives a RecyclerView menu built from a list of MenuCellType entries: one user header, action
 * rows that each show an icon and a localized label, and a close row. getItemViewType turns each
 * entry into view type 0, 1 or 2. onCreateViewHolder inflates the matching layout through getCell,
 * and onBindViewHolder fills the holder using the entry, the user, DLImageTool images and HWUtil
 * strings. Every row's click is passed to the listener together with its position. The list,
 * context and user are set once at construction and kept as read-only references.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

/**
 * Takes the rows in display order, the user shown in the header row, and the listener that
 * receives every row click.
 */
class MenuAdapter(context: Context, listData: List<MenuCellType>, aUser: LTUser, private val adapterLisener: MenuAdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mContext: Context
    private val mData: List<MenuCellType>
    private val mUser: LTUser

    init {
        mContext = context
        mData = listData
        mUser = aUser
    }

    /**
     * Only UserInfor and ClosePage get their own types; every other entry shares type 1 and the
     * content layout. These numbers must match the cases in getCell, or a row is inflated with the
     * wrong layout and bound through the wrong holder branch.
     */
    override fun getItemViewType(position: Int): Int {
        val cellType = mData[position]
        return when (cellType) {
            MenuCellType.UserInfor -> 0
            MenuCellType.ClosePage -> 2
            else -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return getCell(parent, viewType)
    }

    /**
     * Maps a view type back to its layout and holder; any value other than 0 or 2 falls through to
     * the content cell.
     */
    private fun getCell(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> MenuHeaderCell(
                LayoutInflater.from(parent.context).inflate(R.layout.haiwan_menu_header_cell_layout, parent, false)
            )

            2 -> MenuCloseCell(
                LayoutInflater.from(parent.context).inflate(R.layout.haiwan_menu_close_cell_layout, parent, false)
            )

            else -> MenuCotentCell(
                LayoutInflater.from(parent.context).inflate(R.layout.haiwan_menu_content_cell_layout, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The listener receives the clicked view and the position given to this bind call.
        holder.itemView.setOnClickListener { adapterLisener.onItemClick(it, position) }
        if (holder is MenuHeaderCell) {
            // The header avatar is a fixed image by name and does not depend on the user.
            holder.mAvatarImageView.setImageBitmap(DLImageTool.bitmapNamed(mContext, "dl_v2_user_avatar_big"))
            // The display name is split on '[': for "abc[123]" the parts are "abc" and "123]", the
            // last character is then cut off, and the account text becomes "Welcome, abc" with
            // "id:XS123" on the next line.
            val userName = HWUtil.getDisplayName(mContext, mUser)
            val userNames = userName.split("[").toTypedArray()
            var userId: String = userNames[1]
            var showText: String = userNames[0]
            userId = userId.substring(0, userId.length - 1)
            showText = "Welcome, $showText\nid:XS$userId"
            holder.mAccountTextView.text = showText
            // The second line is a localized format string filled with mUser.id. It does not use
            // the id parsed out of the display name.
            holder.mUserIdTextView.text =
                HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_user_id", mUser.id)
        } else if (holder is MenuCotentCell) {
            val cellType = mData[position]
            // Records which entry this holder now shows. As a lateinit, reading it before the
            // first bind throws.
            holder.mCellType = cellType
            when (cellType) {
                MenuCellType.ModifyPassword -> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_find_pw")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_modify_pw_text")
                }

                MenuCellType.BindByPhone -> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_bind_phone")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_bind_phone_text")
                }
                MenuCellType.BindByEmail -> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_bind_email")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_bind_email_text")
                }
               // Uses the same icon as BindByPhone; only the label key differs.
               MenuCellType.ChangeByPhone-> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_bind_phone")
                    )
                    holder.mContentTextView.text =
                       HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_bind_email_text_change")
                }
                MenuCellType.ChangeByEmail -> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_bind_email")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext,"mosdk_ui_v2_menu_cell_bind_email_text_phone_change")
                }

                MenuCellType.CustomService -> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_connect_us")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_custom_service_text")
                }

                MenuCellType.Faqs -> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_faq")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_faqs_text")
                }

                MenuCellType.UserActivity ->  {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_activity")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_menu_cell_activity_text")
                }
                MenuCellType.ChangeUser-> {
                    holder.mLeftImageView.setImageBitmap(
                        DLImageTool.bitmapNamed(mContext, "dl_user_center_cange_account_tip")
                    )
                    holder.mContentTextView.text =
                        HWUtil.getLocalizedString(mContext, "mosdk_platform_str_account_manager_sw_account_btn_title")
                }
                   else -> {
                }
            }
        } else if (holder is MenuCloseCell) {
            holder.mCloseTextView.text = HWUtil.getLocalizedString(mContext, "mosdk_ui_v2_close_text")
        }
    }

    /**
     * One row per list entry, with the header and close rows counted.
     */
    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Holder for view type 0; its three views are looked up once at creation, so each bind only
     * sets their content.
     */
    class MenuHeaderCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mAvatarImageView: ImageView
        var mAccountTextView: TextView
        var mUserIdTextView: TextView

        init {
            mAvatarImageView = itemView.findViewById(R.id.haiwan_cell_avatar_imageview)
            mAccountTextView = itemView.findViewById(R.id.haiwan_cell_user_account_textview)
            mUserIdTextView = itemView.findViewById(R.id.haiwan_cell_user_id_textview)
        }
    }

    /**
     * Holder for type 1 rows; its views are found once when the holder is created.
     */
    class MenuCotentCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mLeftImageView: ImageView
        var mRightImageView: ImageView
        var mContentTextView: TextView
        lateinit var mCellType: MenuCellType

        init {
            mLeftImageView = itemView.findViewById(R.id.haiwan_cell_left_imageview)
            mContentTextView = itemView.findViewById(R.id.haiwan_cell_content_textview)
            mRightImageView = itemView.findViewById(R.id.haiwan_cell_right_imageview)
        }
    }

    /**
     * Holder for type 2, the close row, whose only content is a localized label.
     */
    class MenuCloseCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCloseTextView: TextView

        init {
            mCloseTextView = itemView.findViewById(R.id.hawan_menu_cell_close_textview)
        }
    }
}
