package com.brinorel.mdeivy.wsrbe.facebook

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.MKShare
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.activitymode.ActivityMode1
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import java.util.HashMap

/**
 * The Facebook share channel (QDShareType.Facebook). showFB and showActivityMode1View open their
 * form in a new QWActivity. share hands the text to the system share sheet; a target picked
 * counts as success, closing the sheet as cancel. invite sends a Facebook game request, whose
 * result names the friends invited. Results go to the MOFacebookListener.
 */
class Share : MKShare {

    private var mContext: Context? = null
    private var mListener: MOFacebookListener? = null
    private val mCallbackManager = CallbackManager.Factory.create()

    // Request code of the share sheet still open, 0 when none; mChosen is set when its user
    // picks a target.
    private var mRequest: Int = 0
    private var mChosen: Boolean = false

    // User and game user for the form the next QWActivity opens.
    private var mUser: LTUser? = null
    private var mGameUser: TQGameUser? = null

    private val mChosenReceiver = object : BroadcastReceiver() {
        override fun onReceive(aContext: Context?, aIntent: Intent?) {
            mChosen = true
        }
    }

    private val mStateListener = object : QWActivity.StateListener {
        override fun onCreate(aActivity: QWActivity, savedInstanceState: Bundle?): Boolean {
            val formClass: Class<*> = when (aActivity.case) {
                CASE_SNS -> SnsViewForm::class.java
                CASE_ACTIVITY_MODE1 -> ActivityMode1::class.java
                else -> return false
            }
            val args = HashMap<String, Any?>()
            args[SnsViewForm.ARG_ASHARE] = this@Share
            mUser?.let { args[SnsViewForm.ARG_AUSER] = it }
            mGameUser?.let { args[SnsViewForm.ARG_AGAMEUSER] = it }
            aActivity.state(formClass, args)
            // No form could be built: close rather than leave an empty screen.
            if (aActivity.form == null) aActivity.dismiss()
            return true
        }

        override fun onDestroy(aActivity: QWActivity) {}

        override fun onResume(aActivity: QWActivity) {}

        override fun onPause(aActivity: QWActivity) {}

        override fun onConfigurationChanged(aActivity: QWActivity, aConfig: Configuration) {}

        // A result the plugin has already handed over is no longer pending and is passed on.
        override fun onActivityResult(aActivity: QWActivity, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
            return this@Share.onActivityResult(aRequestCode, aResultCode, aData)
        }

        override fun onNewIntent(aActivity: QWActivity, aIntent: Intent): Boolean {
            return false
        }
    }

    /**
     * Needs "arg.context". Registers for the share sheet's choice and for QWActivity starts.
     */
    fun init(aArgs: Map<String, Any>?): Boolean {
        val context = aArgs?.get("arg.context") as? Context ?: return false
        attach(context)
        return true
    }

    /**
     * Undone by destroyApp; share, invite and the show calls attach again when needed.
     */
    private fun attach(aContext: Context) {
        if (mContext != null) return
        val app = aContext.applicationContext ?: aContext
        val filter = IntentFilter(ACTION_CHOSEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(mChosenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(mChosenReceiver, filter)
        }
        QWActivity.addListener(mStateListener)
        mContext = app
    }

    fun destroyApp() {
        val app = mContext ?: return
        mContext = null
        app.unregisterReceiver(mChosenReceiver)
        QWActivity.removeListener(mStateListener)
    }

    fun setFacebookSnsListener(aListener: MOFacebookListener?) {
        mListener = aListener
    }

    /**
     * Handles only the result of the share sheet or game request it opened; true when it did.
     */
    fun onActivityResult(aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        if (mCallbackManager.onActivityResult(aRequestCode, aResultCode, aData)) return true
        if (0 == mRequest || aRequestCode != mRequest) return false
        mRequest = 0
        val done = mChosen || Activity.RESULT_OK == aResultCode
        mChosen = false
        if (done) mListener?.onShareSuccess() else mListener?.onShareCancel()
        return true
    }

    /**
     * aParams: "action" ("update", the only one), "title", "desc", "img", "url". The text is the
     * description and the link; the image link is not sent, a plain-text share carries no image.
     */
    override fun share(aActivity: Activity?, aParams: Bundle?) {
        val action = aParams?.getString("action")
        if (aActivity == null || aParams == null || (action != null && "update" != action)) {
            mListener?.onShareError()
            return
        }
        val text = listOfNotNull(aParams.getString("desc"), aParams.getString("url"))
            .filter { it.isNotEmpty() }.joinToString("\n")
        if (!open(aActivity, aParams.getString("title"), text, REQUEST_SHARE)) {
            mListener?.onShareError()
        }
    }

    /**
     * aParams: "invite_msg", the game request's message.
     */
    fun invite(aActivity: Activity, aParams: Bundle) {
        val message = aParams.getString("invite_msg")
        if (message == null || message.isEmpty()) {
            mListener?.onInviteError(FacebookException("No invite message"))
            return
        }
        attach(aActivity)
        val dialog = GameRequestDialog(aActivity)
        dialog.registerCallback(mCallbackManager, object : FacebookCallback<GameRequestDialog.Result> {
            override fun onSuccess(result: GameRequestDialog.Result) {
                mListener?.onInviteSuccess(result.requestRecipients)
            }

            override fun onCancel() {
                mListener?.onInviteCancel()
            }

            override fun onError(error: FacebookException) {
                mListener?.onInviteError(error)
            }
        })
        dialog.show(GameRequestContent.Builder().setMessage(message).build())
    }

    /**
     * The game user is the one the game submitted (WSRBEU.submitGameUserInfor); parts it has not
     * submitted are sent empty.
     */
    override fun showFB(aActivity: Activity?, aUser: LTUser?) {
        if (aActivity == null) return
        attach(aActivity)
        mUser = aUser
        mGameUser = submittedGameUser()
        QWActivity.start(aActivity, CASE_SNS)
    }

    /**
     * Without aGameUser the submitted one is used, as in showFB. aExtra is not used.
     */
    override fun showActivityMode1View(aActivity: Activity?, aUser: LTUser?, aGameUser: TQGameUser?, aExtra: Any?) {
        if (aActivity == null) return
        attach(aActivity)
        mUser = aUser
        mGameUser = aGameUser ?: submittedGameUser()
        QWActivity.start(aActivity, CASE_ACTIVITY_MODE1)
    }

    private fun submittedGameUser(): TQGameUser {
        val wsrbeu = WSRBEU.shared()
        return TQGameUser(wsrbeu.getmGameRoleId() ?: "", wsrbeu.getmGameServer() ?: "", wsrbeu.getLocale())
    }

    /**
     * Opens the share sheet for aText; false when nothing can take it.
     */
    private fun open(aActivity: Activity, aTitle: String?, aText: String, aRequest: Int): Boolean {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, aText)
        if (aTitle != null && aTitle.isNotEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, aTitle)
        val chooser = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The sheet sends this broadcast when a target is picked.
            val chosen = Intent(ACTION_CHOSEN).setPackage(aActivity.packageName)
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            val sender = PendingIntent.getBroadcast(aActivity, aRequest, chosen, flags or PendingIntent.FLAG_UPDATE_CURRENT).intentSender
            Intent.createChooser(send, aTitle, sender)
        } else {
            Intent.createChooser(send, aTitle)
        }
        attach(aActivity)
        mChosen = false
        mRequest = aRequest
        try {
            aActivity.startActivityForResult(chooser, aRequest)
        } catch (e: ActivityNotFoundException) {
            mRequest = 0
            return false
        }
        return true
    }

    companion object {
        private const val CASE_SNS = "case.sns"
        private const val CASE_ACTIVITY_MODE1 = "case.activity.mode1"

        private const val REQUEST_SHARE = 0xFB1

        private const val ACTION_CHOSEN = "com.brinorel.mdeivy.wsrbe.facebook.SHARE_CHOSEN"
    }
}
