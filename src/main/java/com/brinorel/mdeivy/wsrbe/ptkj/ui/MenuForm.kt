/*
 * Builds a full-screen account menu whose rows sit in a vertical RecyclerView, and sends each row
 * tap to another form, a help screen or a share dialog. The constructor reads the user from the
 * arguments and lets initData choose the base rows from a config flag. Portrait mode then appends
 * ChangeUser and ClosePage rows, while landscape mode wires dedicated close and change-user
 * buttons instead. The adapter gets the same mListData instance and this form as its listener, so
 * onItemClick resolves a tapped position against that list.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.MKShare
import com.brinorel.mdeivy.wsrbe.QDShareType
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

class MenuForm(aActivity: QWActivity, aArgs: HashMap<String, Any>) :
    QYForm(aActivity), YQConstants, MenuAdapterListener {
    /**
     * Both lateinit fields are assigned only in the LTUser branch, and the adapter that reports
     * clicks to this form is created only there too.
     */
    private lateinit var mUser: LTUser
    private lateinit var mListData: MutableList<MenuCellType>
    private val mContext: Context

    init {
        mContext = getContext()
        getWindow()!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.haiwan_menu_layout)
        // Applied after setContentView so the dialog window stretches to the full screen in both
        // directions.
        getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val userObj: Any? = aArgs.get("arg.user")
        // Without a user argument the form stays empty
        if (userObj is LTUser) {
            mUser = userObj

            initData()

            // With the flag set to "Y", portrait shows 7 + 2 = 9 rows and landscape shows 7 rows
            // plus the two header buttons. Without the flag, the counts become 10 rows and 8 rows.
            if (isPORTRAIT) {
                mListData.add(MenuCellType.ChangeUser)
                mListData.add(MenuCellType.ClosePage)
            } else {
                // The landscape layout must contain both button ids, because the !! throws if
                // either one is missing.
                val close: ImageButton? = findViewById<ImageButton?>(R.id.haiwan_close_button)
                close!!.setBackground(DLImageTool.drawableNamed(getContext(), "dl_v2_close_bg"))
                close.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The close action dismisses the whole activity, not only this form, which
                        // matches the ClosePage row.
                        activity.dismiss()
                    }
                })

                val changeUser: ImageButton? =
                    findViewById<ImageButton?>(R.id.haiwan_change_user_button)
                changeUser!!.setBackground(
                    DLImageTool.drawableNamed(
                        getContext(),
                        "dl_v2_change_account_bg"
                    )
                )
                changeUser.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        changeUser()
                    }
                })
            }

            val recyclerView: RecyclerView? =
                findViewById<RecyclerView?>(R.id.haiwan_menu_recyclerView)
            val decoration = MenuItemDecoration(this.getContext(), RecyclerView.VERTICAL)
            // The divider drawable must exist, because the !! throws during construction if it
            // does not.
            val divider: Drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.divider)!!
            decoration.setDrawable(divider)
            recyclerView!!.addItemDecoration(decoration)

            val layoutManager =
                LinearLayoutManager(mContext)
            recyclerView.setLayoutManager(layoutManager)

            // The adapter receives the very list that onItemClick indexes, so row positions and
            // list positions stay aligned.
            val adapter: MenuAdapter? = MenuAdapter(
                getContext(),
                mListData, mUser, this
            )

            recyclerView.setAdapter(adapter)
        }
    }

    /**
     * Opens ChangeUserForm with empty arguments, and both the header button and the ChangeUser row
     * use this path.
     */
    private fun changeUser() {
        val args = HashMap<String?, Any?>()
        this.activity!!.state(ChangeUserForm::class.java, args, true)
    }

    private fun initData() {
        // Only the exact string "Y" enables the activity layout. Any other value, including a
        // missing one, gives the second list. The two lists differ only in this way: the first
        // adds UserActivity, and the second adds ChangeByPhone and ChangeByEmail.
        if ("Y" == WSRBEU.shared()!!.getValue("mosdk_v_t_activty_enable")) {
            mListData = mutableListOf<MenuCellType>(
                MenuCellType.UserInfor,
                MenuCellType.ModifyPassword,
                MenuCellType.BindByPhone,
                MenuCellType.BindByEmail,
                MenuCellType.CustomService,
                MenuCellType.Faqs,
                MenuCellType.UserActivity
            )
        } else {
            mListData = mutableListOf<MenuCellType>(
                MenuCellType.UserInfor,
                MenuCellType.ModifyPassword,
                MenuCellType.BindByPhone,
                MenuCellType.BindByEmail,
                MenuCellType.ChangeByPhone,
                MenuCellType.ChangeByEmail,
                MenuCellType.CustomService,
                MenuCellType.Faqs
            )
        }
    }

    override fun onItemClick(view: View, positon: Int) {
        // Positions outside the list are ignored, such as -1 when a view is no longer bound to a
        // row.
        if (positon >= 0 && positon < mListData.size) {
            val type: MenuCellType? = mListData.get(positon)
            when (type) {
                MenuCellType.BindByEmail -> {
                    // Binding is offered only to a third-party account that is not yet bound.
                    // Every other account gets the "unable to bind" message instead.
                    if (!mUser.isThirdAccountBounded && mUser.isThirdAccount) {
                        val args = HashMap<String?, Any?>()
                        args.put("arg.user", mUser)
                        args.put("arg.content.type", FormContentType.Email)
                        activity!!.state(BindFrom::class.java, args, true)
                    } else {
                        HWUtil.infoMessageBS(
                            mContext,
                            "mosdk_platform_str_account_manager_unbale_to_bind_account_message"
                        )
                    }
                }

                MenuCellType.BindByPhone -> {
                    if (!mUser.isThirdAccountBounded && mUser.isThirdAccount) {
                        val args = HashMap<String?, Any?>()
                        args.put("arg.user", mUser)
                        args.put("arg.content.type", FormContentType.Phone)
                        activity!!.state(BindFrom::class.java, args, true)
                    } else {
                        HWUtil.infoMessageBS(
                            mContext,
                            "mosdk_platform_str_account_manager_unbale_to_bind_account_message"
                        )
                    }
                }

                // Password change always opens GetCheckCodeForm with the Phone content type. No
                // e-mail variant exists here.
                MenuCellType.ModifyPassword -> {
                    val args = HashMap<String?, Any?>()
                    args.put("arg.user", mUser)
                    args.put("arg.content.type", FormContentType.Phone)
                    activity!!.state(GetCheckCodeForm::class.java, args, true)
                }

                MenuCellType.ChangeByEmail -> {
                    val args = HashMap<String?, Any?>()
                    args.put("arg.user", mUser)
                    args.put("arg.content.type", FormContentType.Email)
                    activity!!.state(GetChangeCodeForm::class.java, args, true)
                }

                MenuCellType.ChangeByPhone -> {
                    val args = HashMap<String?, Any?>()
                    args.put("arg.user", mUser)
                    args.put("arg.content.type", FormContentType.Phone)
                    activity!!.state(GetChangeCodeForm::class.java, args, true)
                }

                MenuCellType.ChangeUser -> changeUser()

                MenuCellType.CustomService -> {
                    WSRBEU.shared()!!
                        .startAIHelpConversation(activity)
                }

                MenuCellType.Faqs -> {
                    WSRBEU.shared()!!.showAIHelpCenter(activity)
                }

                // This row reads the user from the shared WSRBEU instance instead of mUser. The
                // getShare !! throws if no Facebook share is registered.
                MenuCellType.UserActivity -> {
                    val user: LTUser? = WSRBEU.shared()!!.getUser()
                    val facebook: MKShare = WSRBEU.shared()!!.getShare(QDShareType.Facebook)!!
                    facebook.showFB(activity, user)
                }

                MenuCellType.ClosePage -> activity!!.dismiss()
                // UserInfor rows and any other type do nothing when tapped.
                MenuCellType.UserInfor -> {}
                else -> {}
            }
        }
    }
}
