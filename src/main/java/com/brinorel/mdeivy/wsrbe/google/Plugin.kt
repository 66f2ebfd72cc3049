/*
 * Connects Google sign-in and Play billing to the WSRBEU host. pluginInit registers this object as
 * an auth provider, starts one Billing instance with a public key read from the host, and then
 * registers that billing under the gp type and subscribes to host events. Login starts the Google
 * sign-in intent through the GoogleApiClient that authInit builds, and pluginActivityResult turns
 * the result into id, token and email plus a listener callback. Logout signs out through the same
 * client, and onResult clears those fields. authInit must run before login or logout, and a
 * listener must be set first, because both return silently without one.
 */
package com.brinorel.mdeivy.wsrbe.google

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.Purchase
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.KHAuth
import com.brinorel.mdeivy.wsrbe.KHAuthListener
import com.brinorel.mdeivy.wsrbe.KHBillingType
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

import java.util.HashMap

/**
 * Keeps one Billing instance for its whole life, and keeps the account fields of the last
 * successful sign-in.
 */
class Plugin : YQConstants, LMPlugin, KHAuth, OnConnectionFailedListener,
    ResultCallback<Status>, KGEventListener
{
  // Records that addAuth succeeded, so pluginDestory removes the auth only when it was actually
  // registered.
  private var authEnabled = false
  private var authListener: KHAuthListener? = null

  private var mClient: GoogleApiClient? = null
  // Becomes true only after billing init and host registration both succeed, and pluginDestory
  // resets it.
  private var mInited = false

  // Missing account values are stored as empty strings, and a successful sign-out resets all
  // three.
  private var mId = ""
  private var mToken = ""
  private var mEmail = ""

  // Created once with the object; init and destroy start and stop it rather than replacing it.
  private val mBilling = Billing(null, false)

  override fun pluginInit(aContext: Context?): Boolean {
    // An early return on repeat calls keeps the auth and the event listener from being registered
    // twice.
    if (mInited) return true
    if (aContext == null) return false

    val wsrbeu = WSRBEU.shared()

    if ("N" != "Y") {
      // If the host rejects the auth registration, init fails before billing is touched.
      if (!wsrbeu.addAuth(this)) {
        return false
      }
      authEnabled = true
    }
    // Without a non-empty public key, or when billing fails, init removes the auth again and
    // returns false, and mInited stays false.
    val key = wsrbeu.getValue("mosdk_google_iab_public_key")
    if (key != null && !key.isEmpty()) {
      val params = HashMap<String?, Any?>()
      params["arg.context"] = aContext
      params["mosdk_google_iab_public_key"] = key
      if (!mBilling.billingInit(params)) {
        // pluginDestory also calls removeListener, although addListener has not run yet on this
        // path.
        pluginDestory()
        return false
      }
      // The host sees the billing and delivers events only once billing init has succeeded.
      wsrbeu.setBillings(KHBillingType.gp, mBilling)
      wsrbeu.addListener(this)
      mInited = true
      return true
    }
    pluginDestory()
    return false
  }

  override fun pluginId(): String {
    return "com.brinorel.mdeivy.wsrbe.google.Plugin"
  }

  override fun pluginName(): String {
    return "Google Play Services"
  }

  override fun pluginVersion(): String {
    return "29"
  }

  override fun pluginInVersion(): String {
    return "1.0.10004"
  }

  // Billing is stopped with an empty parameter map, and clearing mInited lets a later pluginInit
  // run all its steps again.
  override fun pluginDestory() {
    val wsrbeu = WSRBEU.shared()
    val param = HashMap<String?, Any?>()
    mBilling.billingDestroy(param)
    if (authEnabled) {
      wsrbeu.removeAuth(this)
    }
    wsrbeu.removeListener(this)
    mInited = false
  }

  override fun pluginOnDestroy(aContext: Context?) {

  }


  override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean {
    return false
  }

  // Forwards resume to billing and reports the call as unhandled.
  override fun pluginActived(aContext: Context?): Boolean {
    mBilling?.ActivityOnResume(aContext)
    return false
  }




  // Forwards stop to billing and reports the call as unhandled.
  override fun pluginInactived(aContext: Context?): Boolean {
    mBilling?.ActivityOnStop(aContext)
    return false
  }

  override fun pluginActivityResult(
    aActivity: Activity?,
    aRequestCode: Int,
    aResultCode: Int,
    aData: Intent?
  ): Boolean {
    if (mBilling == null) return false
    // Billing gets the first chance at every activity result, and the sign-in request code is
    // checked only when billing declines it.
    if (mBilling!!.billingActivityResult(aActivity, aRequestCode, aResultCode, aData)) return true

    when (aRequestCode) {
      REQUEST_GOOGLE_SIGN_IN -> {
        if (aData == null) return false
        // Any non-null result notifies the listener once and returns true, while a null result
        // falls through to false with no callback.
        val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(aData)
        val l = authListener
        if (signInResult != null) {

          if (signInResult.isSuccess) {
            val account = signInResult.signInAccount
            if (account != null) {
              mId = account.id ?: ""
              mToken = account.idToken ?: ""
              mEmail = account.email?: ""

              l!!.authLoginSuccess(this)
            } else {
              val e = ZRError(
                ZRError.MOERROR_INTERNAL_ERROR,
                "GoogleSignInAccount is null"
              )
              l!!.authLoginFailure(this, e)
            }
          } else {
            val e = ZRError(
              ZRError.MOERROR_INTERNAL_ERROR,
              "GoogleSignInResult is not success"
            )
            l!!.authLoginFailure(this, e)
          }
          return true
        }
      }
      else -> {
      }
    }
    return false
  }

  // The user-info event starts a purchase query but still returns false. Both pre-registration
  // events forward their purchase to billing and return true.
  override fun eventTriggered(aEvent: KGEvent?): Boolean {
    val eventName = aEvent!!.name
    if (eventName != null && !eventName.isEmpty()) {
      // mosdk_evetnt_send_google_pre_registration_rewards_failed 发货回调失败，未领取
      // mosdk_evetnt_send_google_pre_registration_rewards_success 发货回调成功，已领取
      // mosdk_evetnt_game_user_infor_has_been_setted_up 用户信息更新完毕（查询订单）
      when(eventName) {
        "mosdk_evetnt_game_user_infor_has_been_setted_up" -> {
          if (mBilling != null) {
            mBilling.queryPurchases()
          }
        }
        "mosdk_evetnt_send_google_pre_registration_rewards_success", "mosdk_evetnt_send_google_pre_registration_rewards_failed" -> {
          // 用户发货数据回调
          if (mBilling != null) {
            // The event must carry a Purchase under "aPurchase", because an absent or differently
            // typed value makes this cast throw.
            val p = aEvent["aPurchase"] as Purchase
            val params = HashMap<String, Any>()
            params["aPurchase"] = p
            mBilling.sendPreRegistrationRewardsCallBack(params)
          }
          return true
        }
      }
    }
    return false
  }

  override fun authId(): String {
    return "auth.google"
  }

  override fun authVersion(): String {
    return "1.0.10001"
  }

  // Maps each size to an icon resource name, and null or any other size yields "".
  override fun authIcon(aSize: KHAuth.SIZE?): String {
    when (aSize) {
      KHAuth.SIZE.SMALL -> {
        return "mosdk_google_icon_48"
      }
      KHAuth.SIZE.MIDDLE -> {
        return "mosdk_google_icon_96"
      }
      KHAuth.SIZE.LARGE -> {
        return "mosdk_google_icon_120"
      }
      else -> {
      }
    }
    return ""
  }

  override fun authName(): String {
    return "mosdk_google_str_title"
  }

  override fun authDestroy() {
  }

  // Needs a FragmentActivity under "arg.fragment.activity" and otherwise returns false with no
  // client. enableAutoManage ties the client to that activity's lifecycle and sends connection
  // failures to onConnectionFailed, which ignores them.
  override fun authInit(aParams: Map<String, Any>?): Boolean {
    if (aParams == null) return false
    val activity = aParams["arg.fragment.activity"]
    if (activity != null && activity is FragmentActivity) {
      val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestId()
        .build()
      mClient = GoogleApiClient.Builder(activity)
        .enableAutoManage(activity, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build()
      return true
    }
    return false
  }

  // Reports true as soon as a client has been built, whether or not it has connected.
  override fun authInited(): Boolean {
    return mClient != null
  }

  // Returns false even after a successful sign-in has filled the account fields.
  override fun authLogined(): Boolean {
    return false
  }

  // Without a listener, nothing happens. The sign-in screen is started from the given activity,
  // and its outcome arrives in pluginActivityResult under REQUEST_GOOGLE_SIGN_IN.
  override fun authLogin(aParams: Map<String, Any>?) {
    val l = authListener ?: return
    val activity = aParams!!["arg.fragment.activity"]
    if (activity != null && activity is FragmentActivity) {
      val client = mClient
      if (client == null) {
        val e = ZRError(
          ZRError.MOERROR_INTERNAL_ERROR,
          "GoogleClient is not inited"
        )
        l.authLoginFailure(this, e)
        return
      }
      activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), REQUEST_GOOGLE_SIGN_IN)
    } else {
      val e = ZRError(ZRError.MOERROR_ARGS_ERROR, "Invalid activity")
      l.authLoginFailure(this, e)
    }
  }

  override fun authLogout() {
    val l = authListener?: return
    val client = mClient
    if (client == null) {
      val e = ZRError(
        ZRError.MOERROR_INTERNAL_ERROR,
        "GoogleClient is not inited"
      )
      l.authLogoutFailure(this, e)
      return
    }
    this.authListener = l
    // The sign-out status is delivered asynchronously to onResult on this object.
    Auth.GoogleSignInApi.signOut(client).setResultCallback(this)
  }

  override fun getAuthListener(): KHAuthListener? {
    return authListener
  }

  override fun setAuthListener(l: KHAuthListener?) {
    authListener = l
  }

  override fun authUserId(): String {
    return mId
  }

  override fun authUserToken(): String {
    return mToken
  }

  override fun authUserEmail(): String {
    return mEmail
  }

  override fun onConnectionFailed(aResult: ConnectionResult) {
  }


  // Success clears the stored account so the user getters return "". Failure passes the status
  // message on in the error.
  override fun onResult(aStatus: Status) {
    val l = authListener

    if (aStatus.isSuccess) {
      mId = ""
      mToken = ""
      mEmail = ""
      l!!.authLogoutSuccess(this)
    } else {
      val e = ZRError(
        ZRError.MOERROR_INTERNAL_ERROR,
          "GoogleClient: " + aStatus.statusMessage)
      l!!.authLogoutFailure(this, e)
    }
  }

  companion object {
    /**
     * Used both to start the sign-in activity and to recognise its result once billing has
     * declined it.
     */
    const val REQUEST_GOOGLE_SIGN_IN = 0x1234
  }
}
