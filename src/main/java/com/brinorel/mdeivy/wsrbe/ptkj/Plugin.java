/*
 * Connects the game to the platform's accounts, login and user-centre screens, product list and
 * Google Play orders. pluginInit configures Service, loads the stored accounts and registers the
 * plugin with WSRBEU and QWActivity, so events reach eventTriggered and screens reach onCreate
 * only after it has run. Each network call goes through async: a Request fills a result map on a
 * new thread, and the Reply reads that map on the main thread. Login paths end in loginSuccess or
 * onLoginFailure, and bind paths end in bound. Purchases go from purchase to createOrder, then
 * Google billing, then buyProductSuccess, completeOrder and consume, and finally consumeSuccess,
 * with mOrders carrying each order between these steps.
 */
package com.brinorel.mdeivy.wsrbe.ptkj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brinorel.mdeivy.wsrbe.BKProduct;
import com.brinorel.mdeivy.wsrbe.BOLogoPlace;
import com.brinorel.mdeivy.wsrbe.DLProductInfor;
import com.brinorel.mdeivy.wsrbe.HWUtil;
import com.brinorel.mdeivy.wsrbe.KGEvent;
import com.brinorel.mdeivy.wsrbe.KGEventListener;
import com.brinorel.mdeivy.wsrbe.KHAuth;
import com.brinorel.mdeivy.wsrbe.KHBilling;
import com.brinorel.mdeivy.wsrbe.KHBillingType;
import com.brinorel.mdeivy.wsrbe.LMPlugin;
import com.brinorel.mdeivy.wsrbe.LTUser;
import com.brinorel.mdeivy.wsrbe.LVOrder;
import com.brinorel.mdeivy.wsrbe.NHWAccountBindDelegate;
import com.brinorel.mdeivy.wsrbe.QYLoginCallBack;
import com.brinorel.mdeivy.wsrbe.QZTradeDelegate;
import com.brinorel.mdeivy.wsrbe.TBLogoutCallBack;
import com.brinorel.mdeivy.wsrbe.WSRBEU;
import com.brinorel.mdeivy.wsrbe.YQConstants;
import com.brinorel.mdeivy.wsrbe.ZRError;
import com.brinorel.mdeivy.wsrbe.ptkj.ui.AutomaticLoginFrom;
import com.brinorel.mdeivy.wsrbe.ptkj.ui.BindFrom;
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ChangeUserForm;
import com.brinorel.mdeivy.wsrbe.ptkj.ui.MenuForm;
import com.brinorel.mdeivy.wsrbe.ptkj.ui.QuickAccountListener;
import com.brinorel.mdeivy.wsrbe.ptkj.ui.RegisterForm;
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool;
import com.brinorel.mdeivy.wsrbe.ui.QWActivity;
import com.brinorel.mdeivy.wsrbe.ui.QYForm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The "morlia" plugin: platform accounts, the login and user-centre screens, products and Google
 * Play orders. Network calls go through Service on worker threads; their results come back on the
 * main thread. The accounts are kept in Defaults, latest first.
 */
public class Plugin implements LMPlugin, KGEventListener, QZTradeDelegate, QWActivity.StateListener, YQConstants {
    /**
     * instance() looks the plugin up in WSRBEU by this id, and pluginId() returns the same value.
     */
    private static final String PLUGIN_ID = "com.brinorel.mdeivy.wsrbe.ptkj.Plugin";

    // QWActivity cases this plugin answers in onCreate
    private static final String CASE_LOGIN = "case.morlia.login";
    /**
     * Opened by the event.platform.launch.automatic.login.flow event, and shown by onCreate as
     * AutomaticLoginFrom.
     */
    private static final String CASE_AUTOMATIC_LOGIN = "case.morlia.automatic.login";
    /**
     * Opened by event.platform.uc only while a user is logged in; onCreate still dismisses the
     * screen if the user has logged out by the time it is created.
     */
    private static final String CASE_USER_CENTER = "case.morlia.uc";

    /**
     * authLoginSuccess compares KHAuth.authId() against these two ids; any other id fails on the
     * worker with MOERROR_ARGS_ERROR.
     */
    private static final String AUTH_FACEBOOK = "auth.facebook";
    private static final String AUTH_GOOGLE = "auth.google";

    /**
     * showUserCenterLogo finds the previous button by this tag and removes it, so each decor view
     * holds at most one button.
     */
    private static final String LOGO_TAG = "mosdk.uc.logo";

    // key of the LVOrder in a createOrder result map; not a String, so never sent
    private static final String KEY_ORDER = "arg.order.object";

    /**
     * Stored accounts at most; the oldest one is dropped to make room.
     */
    private static final int USERS_LIMIT = 6;

    /**
     * Configured with host, port and app info in pluginInit. Its calls block and are made only
     * inside Request bodies, except trackEvent, which the caller must run off the main thread.
     */
    private final Service mService = new Service();
    /**
     * Bound to the main looper; async posts every Reply here, so all Reply code runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // index 0 is the latest account
    private final Vector<LTUser> mUsers = new Vector<>();
    // orders created in this session, by order id, until consumed
    private final HashMap<String, LVOrder> mOrders = new HashMap<>();
    /**
     * The logged-in account, or null. addUser and logout change it; it is volatile so a read on
     * any thread sees the latest write. Callers copy it to a local before starting async work, so
     * one request uses one user throughout.
     */
    private volatile LTUser mUser = null;
    /**
     * The application context kept by pluginInit. It stands in when no activity is given: addUser,
     * showError after a purchase, statistics and the billing end event use it.
     */
    private Context mContext = null;
    /**
     * Makes a second pluginInit a no-op returning true; pluginDestory clears it so the next
     * pluginInit repeats the whole setup.
     */
    private boolean mInited = false;
    /**
     * Set only by requestProductsSuccess and never cleared in this class, so after one successful
     * product load purchase stops rejecting with MOERROR_PRODUCT_INVALID for the life of this
     * object.
     */
    private boolean mProductsLoaded = false;

    /**
     * Work run on a worker thread; fills aRes and returns a result code (0 ok).
     */
    private interface Request {
        /**
         * A RuntimeException thrown here is caught by async and reported as
         * MOERROR_INTERNAL_ERROR, with whatever keys were already written to aRes.
         */
        int run(Map<String, Object> aRes);
    }

    /**
     * Receives a Request's result on the main thread.
     */
    private interface Reply {
        /**
         * aRes is the same map the Request filled, so values the Request stored for itself
         * (KEY_ORDER in purchase) are readable here.
         */
        void done(int aRet, Map<String, Object> aRes);
    }

    /**
     * Null when no plugin is registered under PLUGIN_ID or when the registered one is of another
     * class.
     */
    public static Plugin instance() {
        LMPlugin plugin = WSRBEU.shared().getPlugin(PLUGIN_ID);
        return plugin instanceof Plugin ? (Plugin) plugin : null;
    }

    //region LMPlugin

    @Override
    public String pluginId() {
        return PLUGIN_ID;
    }

    @Override
    public String pluginName() {
        return "morlia";
    }

    @Override
    public String pluginVersion() {
        return null;
    }

    @Override
    public String pluginInVersion() {
        return null;
    }

    /**
     * Context must be non-null on the first call; a null context returns false and leaves mInited
     * false, so a later call can retry.
     */
    @Override
    public boolean pluginInit(Context aContext) {
        if (mInited) {
            return true;
        }
        if (aContext == null) {
            return false;
        }
        // Only the application context is kept, so the stored context does not depend on the
        // lifetime of the activity passed in.
        mContext = aContext.getApplicationContext();
        WSRBEU shared = WSRBEU.shared();

        // Accounts, products and orders all go to the platform server of the app's resources.
        String host = shared.getmRequestHost();
        int port = shared.getmRequestPort();
        // A null host becomes an empty string; the same host and port are passed for both pairs
        // Service takes.
        mService.set(host == null ? "" : host, port, host == null ? "" : host, port);
        String appId = shared.getValue("mosdk_morlia_app_id");
        String appKey = shared.getValue("mosdk_morlia_app_key");
        mService.setAppInfo(appId == null ? "" : appId, appKey == null ? "" : appKey);

        // Replaces mUsers with the list stored in Defaults, so a re-init after pluginDestory drops
        // any accounts that were added but not saved.
        loadUsers(mContext);
        Defaults.Companion.convert(mContext);

        // Only after these two registrations do platform events and QWActivity creation reach this
        // object; mInited is set last.
        shared.addListener(this);
        QWActivity.addListener(this);
        mInited = true;
        return true;
    }

    /**
     * Unregisters from both sources and clears mInited, but keeps mUser and mUsers.
     */
    @Override
    public void pluginDestory() {
        WSRBEU.shared().removeListener(this);
        QWActivity.removeListener(this);
        mInited = false;
    }

    @Override
    public void pluginOnDestroy(Context aContext) {
    }

    /**
     * None of the lifecycle hooks does any work here; each returns false.
     */
    @Override
    public boolean pluginActived(Context aContext) {
        return false;
    }

    @Override
    public boolean pluginInactived(Context aContext) {
        return false;
    }

    @Override
    public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
        return false;
    }

    @Override
    public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    //endregion

    //region Users

    public LTUser getUser() {
        // getUser and getmUser return the same field.
        return mUser;
    }

    public LTUser getmUser() {
        return mUser;
    }

    public int getUsersCount() {
        return mUsers.size();
    }

    public int getUsersLimit() {
        return USERS_LIMIT;
    }

    /**
     * 0 is the latest account; null when there is none at aIndex.
     */
    public LTUser getUserAt(int aIndex) {
        // Out-of-range indexes, including any index when the list is empty, give null rather than
        // throwing.
        if (aIndex < 0 || aIndex >= mUsers.size()) {
            return null;
        }
        return mUsers.get(aIndex);
    }

    public boolean hasUser(String aId) {
        return indexOfUser(aId) >= 0;
    }

    /**
     * Stores aUser, replacing a stored account with the same id.
     *
     * @param aCurrent make it the logged-in user
     * @param aTop     put it first (latest); otherwise a new account goes last
     * @param aSave    write the list to Defaults
     * @return the stored user, null when aUser has no id
     */
    public LTUser addUser(Context aContext, LTUser aUser, boolean aCurrent, boolean aTop, boolean aSave) {
        // An account with an empty id is never stored. Results from userOfResult with no user.id
        // end here as null.
        if (aUser == null || aUser.ID.isEmpty()) {
            return null;
        }
        // Example with [A, B, C] and aUser with B's id: aTop true gives [B, A, C]; aTop false puts
        // the new object back at index 1, giving [A, B, C] with the old B object replaced.
        int index = indexOfUser(aUser.ID);
        if (index >= 0) {
            mUsers.remove(index);
            mUsers.add(aTop ? 0 : index, aUser);
        } else {
            // A new id on a full list of 6 first drops the last entry, which is the oldest when
            // entries were added with aTop. With aTop false the newcomer is then appended as the
            // last entry.
            while (mUsers.size() >= USERS_LIMIT) {
                mUsers.remove(mUsers.size() - 1);
            }
            if (aTop) {
                mUsers.add(0, aUser);
            } else {
                mUsers.add(aUser);
            }
        }
        LTUser current = mUser;
        // mUser is also replaced when it has the same id as aUser, so the current user and the
        // stored entry stay the same object even when aCurrent is false, as in bound.
        if (aCurrent || (current != null && current.ID.equals(aUser.ID))) {
            mUser = aUser;
        }
        // Without aSave or a context the change lives only in memory until the next saveUsers.
        if (aSave && aContext != null) {
            saveUsers(aContext);
        }
        return aUser;
    }

    /**
     * Stores the account (uid, name, token), updating a stored one with the same uid.
     *
     * @return the stored user, null when uid, name or token is empty
     */
    public LTUser addUser(Context aContext, String aId, String aName, String aToken, boolean aCurrent, boolean aTop,
                          boolean aSave) {
        // All three values must be non-empty. A stored user with that id is updated in place, so
        // its guest, quick and bind values are kept.
        if (aId == null || aId.isEmpty() || aName == null || aName.isEmpty() || aToken == null || aToken.isEmpty()) {
            return null;
        }
        LTUser user = findUser(aId);
        if (user == null) {
            user = new LTUser(aId, aName, aToken);
        } else {
            user.setName(aName);
            user.setToken(aToken);
        }
        return addUser(aContext, user, aCurrent, aTop, aSave);
    }

    /**
     * Moves an already stored account to index 0 and saves; an account that is not stored is
     * ignored without saving.
     */
    public void moveUserToTop(Context aContext, LTUser aUser) {
        if (aUser == null) {
            return;
        }
        int index = indexOfUser(aUser.ID);
        if (index < 0) {
            return;
        }
        mUsers.add(0, mUsers.remove(index));
        saveUsers(aContext);
    }

    /**
     * Removes a stored account; the logged-in user stays logged in.
     */
    public void removeUser(String aId) {
        // The list is not written to Defaults here, so the removal is lost at the next loadUsers
        // unless saveUsers is called.
        int index = indexOfUser(aId);
        if (index >= 0) {
            mUsers.remove(index);
        }
    }

    /**
     * Writes the whole list in order, index 0 first, under the keys loadUsers reads; both methods
     * must change together. A user whose fields fail to serialise is left out of the saved list.
     */
    public void saveUsers(Context aContext) {
        if (aContext == null) {
            return;
        }
        // saveUsers does nothing without a context, so a call passing a null context still leaves
        // Defaults unchanged.
        JSONArray list = new JSONArray();
        for (LTUser user : mUsers) {
            try {
                JSONObject item = new JSONObject();
                item.put("id", user.ID);
                item.put("name", user.getName());
                item.put("token", user.getToken());
                item.put("guest", user.isGuestAccount());
                item.put("quick", user.isQuickAccount());
                item.put("bindaccount", user.getBindAccount());
                item.put("thirdtype", user.getThirdAccountType());
                list.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Defaults.Companion.setUserList(aContext, list.toString());
    }

    /**
     * Restores accounts in stored order, so index 0 is again the latest. Entries without an id are
     * skipped. The list is not trimmed to USERS_LIMIT here; addUser trims it when the next new
     * account arrives.
     */
    private void loadUsers(Context aContext) {
        mUsers.clear();
        String text = Defaults.Companion.getUserList(aContext);
        // An empty stored value means no accounts, which leaves mUsers empty after the clear
        // above.
        if (text.isEmpty()) {
            return;
        }
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null || item.optString("id").isEmpty()) {
                    continue;
                }
                LTUser user = new LTUser(item.optString("id"), item.optString("name"), item.optString("token"));
                user.setGuestAccount(item.optBoolean("guest"));
                user.setQuickAccount(item.optBoolean("quick"));
                user.setBindAccount(item.optString("bindaccount"));
                user.setThirdAccountType(item.optString("thirdtype"));
                mUsers.add(user);
            }
        } catch (JSONException e) {
            // a damaged list is dropped
            e.printStackTrace();
        }
    }

    /**
     * Linear search by id; a null id or no match gives -1, which the callers treat as not stored.
     */
    private int indexOfUser(String aId) {
        if (aId == null) {
            return -1;
        }
        for (int i = 0; i < mUsers.size(); i++) {
            if (aId.equals(mUsers.get(i).ID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the stored object itself, so changing the result changes the list entry.
     */
    private LTUser findUser(String aId) {
        int index = indexOfUser(aId);
        return index >= 0 ? mUsers.get(index) : null;
    }

    /**
     * The account of a Service result (user.id, user.name, user.token, arg.user.bindaccount,
     * arg.user.bind.third.account.type): the stored one with that id, else aBase when it has that
     * id, else a new one. Name, token and the bind values are updated; aThirdType is used when the
     * reply names no third type.
     */
    private LTUser userOfResult(Map<String, Object> aRes, LTUser aBase, String aThirdType) {
        // Non-string values read as empty: a reply with a numeric user.id gives id "", and addUser
        // then refuses to store it.
        String id = str(aRes.get("user.id"));
        LTUser user = findUser(id);
        if (user == null) {
            // Example: aBase is the token-login user with id 7 and the reply's id is 7, but 7 is
            // not stored; aBase itself is updated and returned. With reply id 8 a new user is made
            // instead.
            user = aBase != null && id.equals(aBase.ID) ? aBase : new LTUser(id, "", "");
        }
        // The name and token are always overwritten, so a reply without them leaves them empty.
        user.setName(str(aRes.get("user.name")));
        user.setToken(str(aRes.get("user.token")));
        Object bind = aRes.get("arg.user.bindaccount");
        if (bind instanceof String) {
            user.setBindAccount((String) bind);
        }
        Object type = aRes.get("arg.user.bind.third.account.type");
        if (type instanceof String) {
            user.setThirdAccountType((String) type);
        } else if (aThirdType != null) {
            user.setThirdAccountType(aThirdType);
        }
        return user;
    }

    //endregion

    //region Login

    public void login(final QWActivity aActivity, final String aName, final String aPassword) {
        // The device id is read on the worker thread inside the Request. On success the account is
        // marked as neither guest nor quick.
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.login(res, aName, aPassword, HWUtil.getDeviceID(aActivity)), (ret, res) -> {
            if (0 != ret) {
                onLoginFailure(aActivity, ret, res, false, aName);
                return;
            }
            LTUser user = userOfResult(res, null, null);
            user.setGuestAccount(false);
            user.setQuickAccount(false);
            loginSuccess(aActivity, user);
        });
    }

    /**
     * The manual variant: a failure stays on the current form and re-enables its buttons, unless
     * the current form is AutomaticLoginFrom.
     */
    public void tokenLogin(QWActivity aActivity, LTUser aUser) {
        tokenLogin(aActivity, aUser, false);
    }

    /**
     * @param aAutomatic from the automatic login flow: a failure then opens the login form with
     *                   the account's name
     */
    public void tokenLogin(final QWActivity aActivity, final LTUser aUser, final boolean aAutomatic) {
        // A null user fails at once with MOERROR_ARGS_ERROR and an empty result map, so the game
        // listener gets that code with an empty message.
        if (aUser == null) {
            onLoginFailure(aActivity, ZRError.MOERROR_ARGS_ERROR, new HashMap<>(), aAutomatic, null);
            return;
        }
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.loginWithToken(res, aUser), (ret, res) -> {
            if (0 != ret) {
                onLoginFailure(aActivity, ret, res, aAutomatic, aUser.getName());
                return;
            }
            // aUser is passed as the base, so a reply with the same id updates that object even
            // when it is not in the stored list.
            loginSuccess(aActivity, userOfResult(res, aUser, null));
        });
    }

    /**
     * A guest account is marked both guest and quick. The guestloginfail statistic is sent before
     * the failure is shown, and guestloginok before loginSuccess.
     */
    public void guestLogin(final QWActivity aActivity) {
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.guest(res, HWUtil.getDeviceID(aActivity)), (ret, res) -> {
            if (0 != ret) {
                WSRBEU.shared().sendCustomEventStatistics(aActivity, "guestloginfail");
                onLoginFailure(aActivity, ret, res, false, null);
                return;
            }
            LTUser user = userOfResult(res, null, null);
            user.setGuestAccount(true);
            user.setQuickAccount(true);
            WSRBEU.shared().sendCustomEventStatistics(aActivity, "guestloginok");
            loginSuccess(aActivity, user);
        });
    }

    /**
     * Starts a Facebook or Google login; its result comes to the form that set itself as the
     * auth's listener, which calls authLoginSuccess.
     */
    public void authLogin(QWActivity aActivity, KHAuth aAuth) {
        // No network call and no loading indicator here; both keys carry the same activity for the
        // auth implementation.
        if (aAuth == null) {
            onLoginFailure(aActivity, ZRError.MOERROR_ARGS_ERROR, new HashMap<>(), false, null);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("arg.activity", aActivity);
        params.put("arg.fragment.activity", aActivity);
        aAuth.authLogin(params);
    }

    public void authLoginSuccess(QWActivity aActivity, KHAuth aAuth) {
        authLoginSuccess(aActivity, aAuth, false);
    }

    /**
     * Logs in to the platform with a Facebook or Google account that has just signed in.
     */
    public void authLoginSuccess(final QWActivity aActivity, KHAuth aAuth, final boolean aAutomatic) {
        // The auth id, user id and token are read on the calling thread before the worker starts.
        // Facebook sends the device id with the user id and token; Google sends only the user id.
        if (aAuth == null) {
            onLoginFailure(aActivity, ZRError.MOERROR_ARGS_ERROR, new HashMap<>(), aAutomatic, null);
            return;
        }
        final String authId = aAuth.authId();
        final String authUserId = aAuth.authUserId();
        final String authUserToken = aAuth.authUserToken();
        QWActivity.showLoading(aActivity, "");
        async(res -> {
            if (AUTH_FACEBOOK.equals(authId)) {
                return mService.facebook(res, HWUtil.getDeviceID(aActivity), authUserId, authUserToken);
            }
            if (AUTH_GOOGLE.equals(authId)) {
                return mService.google(res, authUserId);
            }
            return ZRError.MOERROR_ARGS_ERROR;
        }, (ret, res) -> {
            if (0 != ret) {
                onLoginFailure(aActivity, ret, res, aAutomatic, null);
                return;
            }
            // Only the two known ids can reach success, so every non-Facebook success here is a
            // Google one. The matching third type is used when the reply names none, and the
            // account is marked quick but not guest.
            boolean facebook = AUTH_FACEBOOK.equals(authId);
            LTUser user = userOfResult(res, null, facebook ? LTUser.THIRD_TYPE_FACEBOOK : LTUser.THIRD_TYPE_GOOGLE);
            user.setGuestAccount(false);
            user.setQuickAccount(true);
            WSRBEU.shared().sendCustomEventStatistics(aActivity, facebook ? "fbloginok" : "gploginok");
            loginSuccess(aActivity, user);
        });
    }

    /**
     * Hides the loading indicator and tells the game's login listener; it does not close the
     * screen.
     */
    public void cancelLogin() {
        QWActivity.hideLoading();
        QYLoginCallBack listener = WSRBEU.shared().getLoginListener();
        if (listener != null) {
            listener.loginCancelled();
        }
    }

    /**
     * A null area code is sent as an empty string; the phone number and device id go with it.
     */
    public void joinWithPhoneNumber(final QWActivity aActivity, final String aName, final String aPassword,
                                    final String aPhoneNumber, final String aAreaCode) {
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.joinWithPhoneNumber(res, aName, aPassword, aPhoneNumber,
                aAreaCode == null ? "" : aAreaCode, HWUtil.getDeviceID(aActivity)),
                (ret, res) -> joined(aActivity, ret, res));
    }

    public void joinWithEmail(final QWActivity aActivity, final String aName, final String aPassword,
                              final String aEmail) {
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.joinWithEmail(res, aName, aPassword, aEmail, HWUtil.getDeviceID(aActivity)),
                (ret, res) -> joined(aActivity, ret, res));
    }

    /**
     * Shared end of both join paths. A new account is marked neither guest nor quick, and joinok
     * is sent before loginSuccess.
     */
    private void joined(QWActivity aActivity, int aRet, Map<String, Object> aRes) {
        if (0 != aRet) {
            onLoginFailure(aActivity, aRet, aRes, false, null);
            return;
        }
        LTUser user = userOfResult(aRes, null, null);
        user.setGuestAccount(false);
        user.setQuickAccount(false);
        WSRBEU.shared().sendCustomEventStatistics(aActivity, "joinok");
        loginSuccess(aActivity, user);
    }

    /**
     * Saves the user as the logged-in one and tells the listeners. The game hears of it, and the
     * platform screen closes, at once unless an update tip is shown first
     * (NHPlatformALC.showUpdatelTips): the forms stay under the tip until its cancel button sends
     * the login on, so dismissing the tip never leaves an empty screen.
     */
    public void loginSuccess(QWActivity aActivity, LTUser aUser) {
        // The loading indicator is hidden even when aUser is null, in which case nothing else
        // happens.
        QWActivity.hideLoading();
        if (aUser == null) {
            return;
        }
        // Stored first as current, latest and saved, so mUser already holds the new user when
        // userHasLogged listeners run or event.platform.user is queried.
        addUser(aActivity != null ? aActivity : mContext, aUser, true, true, true);
        WSRBEU shared = WSRBEU.shared();
        // The userHasLogged event needs an activity and is skipped without one, while the
        // statistics event below is always sent through mContext.
        if (aActivity != null) {
            KGEvent event = new KGEvent(this, "event.platform.billing.userHasLogged");
            event.put("arg.activity", aActivity);
            event.put("arg.user", aUser);
            shared.trigger(event);
        }
        shared.sendCustomEventStatistics(mContext, "login success");

        if (!shared.showUpdatelTips(aActivity, aUser)) {
            sendLoginSuccessInforToOutside(aActivity, aUser);
        }
    }

    /**
     * Closes the platform screen and hands the user to the game's login listener.
     */
    public void sendLoginSuccessInforToOutside(QWActivity aActivity, LTUser aUser) {
        // aUser may be null, in which case the current mUser is handed over; with neither, the
        // screen still closes but the game hears nothing.
        if (aActivity != null) {
            aActivity.dismiss();
        }
        LTUser user = aUser != null ? aUser : mUser;
        QYLoginCallBack listener = WSRBEU.shared().getLoginListener();
        if (listener != null && user != null) {
            listener.loginSuccess(user);
        }
    }

    /**
     * Shows the error, tells the game and re-enables the forms' buttons. A failed automatic login
     * goes on with the login form, filled with aName when given.
     */
    private void onLoginFailure(QWActivity aActivity, int aRet, Map<String, Object> aRes, boolean aAutomatic,
                                String aName) {
        // The game's listener hears of the failure before any form change. Server errors carry the
        // server's code and message through errorOf.
        QWActivity.hideLoading();
        showError(aActivity, aRet, aRes);
        QYLoginCallBack listener = WSRBEU.shared().getLoginListener();
        if (listener != null) {
            listener.loginFailure(errorOf(aRet, aRes));
        }
        if (aActivity == null) {
            return;
        }
        // Failures from the automatic flow, or any failure while AutomaticLoginFrom is showing,
        // replace the forms with ChangeUserForm so the user can log in by hand.
        if (aAutomatic || aActivity.getForm() instanceof AutomaticLoginFrom) {
            HashMap<String, Object> args = new HashMap<>();
            if (aName != null && !aName.isEmpty()) {
                args.put("arg.user.name", aName);
            }
            aActivity.clear();
            aActivity.state(ChangeUserForm.class, args);
            return;
        }
        enableSenders(aActivity);
    }

    /**
     * Re-enables the send buttons that the forms disabled while a request ran, both on the forms
     * held by the activity and on the one showing.
     */
    private void enableSenders(QWActivity aActivity) {
        ChangeUserForm loginForm = aActivity.getLogingForm();
        if (loginForm != null) {
            loginForm.setAllBtnSendersEnable();
        }
        RegisterForm joinForm = aActivity.getJoinForm();
        if (joinForm != null) {
            joinForm.setAllBtnSendersEnable();
        }
        BindFrom bindForm = aActivity.getBindForm();
        if (bindForm != null) {
            bindForm.setAllBtnSendersEnable();
        }
        // the getters above look only at the stacked forms
        QYForm form = aActivity.getForm();
        if (form instanceof ChangeUserForm) {
            ((ChangeUserForm) form).setAllBtnSendersEnable();
        } else if (form instanceof RegisterForm) {
            ((RegisterForm) form).setAllBtnSendersEnable();
        } else if (form instanceof BindFrom) {
            ((BindFrom) form).setAllBtnSendersEnable();
        }
    }

    //endregion

    //region Bind, quick account, statistics

    public void bindWithPhone(final QWActivity aActivity, final String aId, final String aName, final String aPassword,
                              final String aPhoneNumber, final String aAreaCode) {
        // aId is the account being bound, given with the chosen name, password, phone and device
        // id; a null area code is sent as an empty string.
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.bindWithPhone(res, aId, aName, aPassword, aPhoneNumber,
                aAreaCode == null ? "" : aAreaCode, HWUtil.getDeviceID(aActivity)),
                (ret, res) -> bound(aActivity, ret, res));
    }

    /**
     * Same as bindWithPhone with an email in place of the phone and area code.
     */
    public void bindWithEmail(final QWActivity aActivity, final String aId, final String aName, final String aPassword,
                              final String aEmail) {
        QWActivity.showLoading(aActivity, "");
        async(res -> mService.bindWithEmail(res, aId, aName, aPassword, aEmail, HWUtil.getDeviceID(aActivity)),
                (ret, res) -> bound(aActivity, ret, res));
    }

    /**
     * A bound account keeps its id and now has the chosen name, a password and a new token.
     */
    private void bound(QWActivity aActivity, int aRet, Map<String, Object> aRes) {
        // The bind delegate is read once and told of either result; a failure also shows the error
        // and re-enables the send buttons, leaving the form open.
        QWActivity.hideLoading();
        NHWAccountBindDelegate delegate = WSRBEU.shared().getBindDelegate();
        if (0 != aRet) {
            showError(aActivity, aRet, aRes);
            if (delegate != null) {
                delegate.bindFailure(errorOf(aRet, aRes));
            }
            enableSenders(aActivity);
            return;
        }
        // The current user is the base, so binding the logged-in account updates mUser in place.
        LTUser user = userOfResult(aRes, mUser, null);
        user.setBindAccount(user.getName());
        // A third type already set is kept; otherwise a non-empty user.facebook or user.google in
        // the reply sets it, Facebook first.
        if (user.getThirdAccountType().isEmpty()) {
            if (!str(aRes.get("user.facebook")).isEmpty()) {
                user.setThirdAccountType(LTUser.THIRD_TYPE_FACEBOOK);
            } else if (!str(aRes.get("user.google")).isEmpty()) {
                user.setThirdAccountType(LTUser.THIRD_TYPE_GOOGLE);
            }
        }
        // Saved without becoming current or moving to the top, but addUser still replaces mUser
        // when the ids match.
        addUser(aActivity, user, false, false, true);
        if (delegate != null) {
            delegate.bindSuccess(user);
        }
        // Returns to the previous form when there is one; otherwise the screen closes.
        if (aActivity.canBack()) {
            aActivity.back();
        } else {
            aActivity.dismiss();
        }
    }

    /**
     * Asks the server for a free account name. The listener gets, on the main thread, the result
     * map with arg.return (code), arg.activity and account, or code and message.
     */
    public void getQuickAccount(final QWActivity aActivity, final QuickAccountListener aListener) {
        // The loading indicator shown here is not hidden by this method. The listener is called on
        // the main thread even on failure; arg.return holds the result code, 0 on success.
        QWActivity.showLoading(aActivity, "");
        async(mService::getQuickAccount, (ret, res) -> {
            res.put("arg.return", ret);
            res.put("arg.activity", aActivity);
            if (aListener != null) {
                aListener.quickAccountRquestComplete(res);
            }
        });
    }

    /**
     * Sends a statistics event; blocks, so call it on a worker thread.
     */
    public int trackEvent(Map<String, Object> aRes, String aEventName) {
        // Calls Service on the calling thread; aRes receives whatever the call writes.
        return mService.trackEvent(aRes, aEventName);
    }

    //endregion

    //region KGEventListener

    @Override
    public boolean eventTriggered(KGEvent aEvent) {
        // Returns true for events handled here and false for unknown or empty names, a missing
        // context or activity, and the user centre while no one is logged in.
        if (aEvent == null) {
            return false;
        }
        String name = aEvent.getName();
        if (name == null || name.isEmpty()) {
            return false;
        }
        switch (name) {
            case "event.platform.user":
                // Answers a query by writing into the event: the caller reads arg.user back after
                // trigger, and it is null when no one is logged in.
                aEvent.put("arg.user", mUser);
                return true;
            case "event.platform.login":
                // The login events read arg.context, while the user-centre events read
                // arg.activity.
                return startCase(aEvent.get("arg.context"), CASE_LOGIN);
            case "event.platform.launch.automatic.login.flow":
                return startCase(aEvent.get("arg.context"), CASE_AUTOMATIC_LOGIN);
            case "event.platform.logout":
                logout();
                return true;
            case "event.platform.uc":
                if (mUser == null) {
                    return false;
                }
                return startCase(aEvent.get("arg.activity"), CASE_USER_CENTER);
            case "event.platform.uc.logo":
                return showUserCenterLogo(aEvent.get("arg.activity"), aEvent.get("arg.place"));
            case "event.platform.products":
                requestProducts(aEvent.get("arg.activity"));
                return true;
            case "event.platform.purcharse":
                purchase(aEvent);
                return true;
            case "event.platform.purcharse.record":
                purchaseRecord(aEvent);
                return true;
            case "event.platform.ptmentlist":
                showPtList(aEvent);
                return true;
            case "mosdk_evetnt_send_google_pre_registration_rewards":
                sendPreRegistrationRewards(aEvent.get("aPurchase"));
                return true;
            default:
                return false;
        }
    }

    /**
     * Any value other than a Context, including null, makes the event unhandled.
     */
    private boolean startCase(Object aContext, String aCase) {
        if (!(aContext instanceof Context)) {
            return false;
        }
        QWActivity.Companion.start((Context) aContext, aCase);
        return true;
    }

    /**
     * Clears the current user but keeps the stored accounts, so that account can log in again
     * later. Without a logout listener the logout still happens silently.
     */
    private void logout() {
        LTUser user = mUser;
        mUser = null;
        TBLogoutCallBack listener = WSRBEU.shared().getLogoutListener();
        if (listener == null) {
            return;
        }
        if (user != null) {
            listener.logoutSuccess(user.ID);
        } else {
            listener.logoutFailure(new ZRError(ZRError.MOERROR_USER_NO_LOGIN, "No user has logged in"));
        }
    }

    /**
     * A small button at the given corner of the activity's window that opens the user centre.
     * Showing it again moves it.
     */
    private boolean showUserCenterLogo(Object aActivity, Object aPlace) {
        // Returns true once the work is queued on the UI thread, before the button exists; a decor
        // view that is not a ViewGroup is then skipped silently.
        if (!(aActivity instanceof Activity)) {
            return false;
        }
        final Activity activity = (Activity) aActivity;
        // A missing or wrong-typed place falls back to the upper-left corner.
        final BOLogoPlace place = aPlace instanceof BOLogoPlace ? (BOLogoPlace) aPlace : BOLogoPlace.LEFT_UPPER;
        activity.runOnUiThread(() -> {
            View decor = activity.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) {
                return;
            }
            ViewGroup root = (ViewGroup) decor;
            View old = root.findViewWithTag(LOGO_TAG);
            if (old != null) {
                root.removeView(old);
            }

            ImageButton button = new ImageButton(activity);
            button.setTag(LOGO_TAG);
            // A system menu icon stands in when the named bitmap cannot be loaded.
            Bitmap icon = DLImageTool.bitmapNamed(activity, "mosdk_morlia_icon_48");
            if (icon != null) {
                button.setImageBitmap(icon);
            } else {
                button.setImageResource(android.R.drawable.ic_menu_manage);
            }
            // The click goes through WSRBEU.presentUserCenter, which ends in the event.platform.uc
            // case above.
            button.setOnClickListener(v -> WSRBEU.shared().presentUserCenter(activity));

            int gravity;
            switch (place) {
                case LEFT_LOWER:
                    gravity = Gravity.LEFT | Gravity.BOTTOM;
                    break;
                case RIGHT_LOWER:
                    gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    break;
                case RIGHT_UPPER:
                    gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
                default:
                    gravity = Gravity.LEFT | Gravity.TOP;
                    break;
            }
            // 48 dp converted to pixels for both sides, for example 144 px on a display with a
            // density factor of 3.
            int size = HWUtil.dip2px(activity, 48f);
            root.addView(button, new FrameLayout.LayoutParams(size, size, gravity));
        });
        return true;
    }

    //endregion

    //region Products and orders

    /**
     * Loads the products from the platform (the cached list when the server cannot be reached),
     * then their store details through Google billing; the game's trade listener gets the result.
     * The discount list for wyzf follows.
     */
    private void requestProducts(Object aActivity) {
        // Without a trade listener nothing is requested and nobody is told. Only the Google Play
        // billing channel is asked for.
        WSRBEU shared = WSRBEU.shared();
        final QZTradeDelegate game = shared.getTradeListener();
        if (game == null) {
            return;
        }
        final Activity activity = aActivity instanceof Activity ? (Activity) aActivity : null;
        final KHBilling billing = shared.getBilling(KHBillingType.gp);
        if (billing == null) {
            game.requestProductsFailure(new ZRError(ZRError.MOERROR_IAP_IS_DISABLED, "No billing"));
            return;
        }
        final String[] channels = {billing.billingChannel()};
        final String locale = shared.getLocale();
        async(res -> {
            int ret = mService.requestProducts(this, res, channels, locale, null, null);
            // Only a network error falls back to the cache, and the map is cleared first so
            // partial keys from the failed call do not mix with cached ones. Other errors go
            // straight to the game.
            if (ZRError.MOERROR_NETWORK_ERROR == ret) {
                res.clear();
                ret = mService.requestProductsJsonCached(this, res, channels, locale, null, null);
            }
            return ret;
        }, (ret, res) -> {
            if (0 != ret) {
                game.requestProductsFailure(errorOf(ret, res));
                return;
            }
            Object list = res.get("products");
            // A result without a BKProduct[] becomes an empty array, so billing and the discount
            // request still run.
            BKProduct[] products = list instanceof BKProduct[] ? (BKProduct[]) list : new BKProduct[0];
            // The store details are looked up by billing, which reports through
            // requestProductsSuccess or requestProductsFailure; the discount request runs
            // alongside it.
            billing.requestProducts(activity, products);
            requestDiscountProducts(channels, locale, products);
        });
    }

    private void requestDiscountProducts(final String[] aChannels, final String aLocale, BKProduct[] aProducts) {
        // A null product gets an empty name, so names stays index-aligned with the products.
        final String[] names = new String[aProducts.length];
        for (int i = 0; i < aProducts.length; i++) {
            names[i] = aProducts[i] == null ? "" : aProducts[i].getIdentifier();
        }
        async(res -> mService.requestDiscountProducts(this, res, aChannels, aLocale, names, null), (ret, res) -> {
            Object infor = res.get("products");
            // Failures and unexpected result types are dropped silently; only a DLProductInfor[]
            // result raises the success event.
            if (0 != ret || !(infor instanceof DLProductInfor[])) {
                return;
            }
            KGEvent event = new KGEvent(this, "event.platform.get.discountinfor.success");
            event.put("arg.discount.infor", infor);
            WSRBEU.shared().trigger(event);
        });
    }

    /**
     * Creates the order on the platform, then starts Google's buy flow for it. Billing answers
     * through buyProductSuccess/buyProductFailure.
     */
    private void purchase(KGEvent aEvent) {
        // Checked in order: trade listener, activity and product, logged-in user, billing ready,
        // products loaded. Each failed check except the first reports to the game's
        // buyProductFailure.
        WSRBEU shared = WSRBEU.shared();
        final QZTradeDelegate game = shared.getTradeListener();
        if (game == null) {
            return;
        }
        Object activityObj = aEvent.get("arg.activity");
        Object productObj = aEvent.get("arg.product");
        if (!(activityObj instanceof Activity) || !(productObj instanceof BKProduct)) {
            game.buyProductFailure(new ZRError(ZRError.MOERROR_ARGS_ERROR, "Invalid activity or product"));
            return;
        }
        final LTUser user = mUser;
        if (user == null) {
            game.buyProductFailure(new ZRError(ZRError.MOERROR_USER_NO_LOGIN, "No user has logged in"));
            return;
        }
        final KHBilling billing = shared.getBilling(KHBillingType.gp);
        if (billing == null || !billing.canProcessptments()) {
            game.buyProductFailure(new ZRError(ZRError.MOERROR_IAP_IS_DISABLED, "Billing is not ready"));
            return;
        }
        // Billing needs the store details of the products, which the products event loads.
        if (!mProductsLoaded) {
            game.buyProductFailure(new ZRError(ZRError.MOERROR_PRODUCT_INVALID, "Products are not loaded"));
            return;
        }
        final Activity activity = (Activity) activityObj;
        final BKProduct product = (BKProduct) productObj;
        final String server = str(aEvent.get("arg.server"));
        final String role = str(aEvent.get("arg.role"));
        final String extra1 = str(aEvent.get("arg.extra.1"));
        final String extra2 = str(aEvent.get("arg.extra.2"));
        final String locale = shared.getLocale();
        final String channel = billing.billingChannel();

        QWActivity.showLoading(activity, "");
        // The order is built on the worker, with the device id and the user captured before the
        // call, and stored under KEY_ORDER so the Reply gets the same object.
        async(res -> {
            LVOrder order = new LVOrder(HWUtil.getDeviceID(activity), mService.getAppName(), user.ID, channel,
                    product, locale, server, role, extra1, extra2);
            res.put(KEY_ORDER, order);
            return mService.createOrder(res, order);
        }, (ret, res) -> {
            QWActivity.hideLoading();
            if (0 != ret) {
                showError(activity, ret, res);
                game.buyProductFailure(new ZRError(ZRError.MOERROR_CREATE_ORDER_FAIL, describe(ret, res)));
                return;
            }
            // After a 0 result the order is the one put in by the Request above. It is stored by
            // id so buyProductSuccess and consumeSuccess can find its product.
            LVOrder order = (LVOrder) res.get(KEY_ORDER);
            mOrders.put(order.getID(), order);
            billing.purchase(activity, order);
        });
    }

    /**
     * The server says whether the user may pay through wyzf: a qualified user is sent there, now and
     * from then on (the per-user flag in Defaults stops further asking); otherwise the official
     * purchase runs. A failed query also runs the official purchase.
     */
    private void purchaseRecord(final KGEvent aEvent) {
        // The user is captured before the worker starts. With no user the query fails with
        // MOERROR_USER_NO_LOGIN, and the official purchase then runs.
        final LTUser user = mUser;
        Object activity = aEvent.get("arg.activity");
        final Context context = activity instanceof Context ? ((Context) activity).getApplicationContext() : mContext;
        async(res -> {
            if (user == null) {
                return ZRError.MOERROR_USER_NO_LOGIN;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", user.ID);
            return mService.getPttRecord(res, params);
        }, (ret, res) -> {
            String next = "event.platform.purcharse";
            Object record = res.get("hasRecord");
            // Only a non-zero Integer hasRecord counts: 1 sends the user to wyzf, while 0, a
            // missing value or another type keeps the official purchase.
            if (0 == ret && record instanceof Integer && 0 != (Integer) record) {
                Defaults.Companion.setShoudGetPtRecordFromServerOfficalServer(context, false, user.ID);
                next = "event.platform.wyzf.start";
            }
            WSRBEU shared = WSRBEU.shared();
            KGEvent event = new KGEvent(shared, next);
            // These argument keys are copied one by one; a key missing from the source event is
            // put with a null value.
            String[] keys = {"arg.activity", "arg.product", "arg.product.number", "arg.server", "arg.role",
                    "arg.extra.1", "arg.extra.2"};
            for (String key : keys) {
                event.put(key, aEvent.get(key));
            }
            shared.trigger(event);
        });
    }

    /**
     * The pay-style list for a product (WSRBEU.showPtList): wyzf's start with the arguments
     * WSRBEU.purchaseProduct gives it, and the same failures.
     */
    private void showPtList(KGEvent aEvent) {
        // The server and role come from WSRBEU rather than from the event. Without a trade
        // listener nothing happens.
        WSRBEU shared = WSRBEU.shared();
        QZTradeDelegate game = shared.getTradeListener();
        if (game == null) {
            return;
        }
        Object activity = aEvent.get("arg.activity");
        Object product = aEvent.get("arg.product");
        String server = shared.getmGameServer();
        String role = shared.getmGameRoleName();
        if (activity == null) {
            game.buyProductFailure(new ZRError(100103, "Activity is null"));
            return;
        }
        if (product == null) {
            game.buyProductFailure(new ZRError(300100, "MOProduct is null"));
            return;
        }
        if (server == null || server.isEmpty() || role == null || role.isEmpty()) {
            game.buyProductFailure(new ZRError(300407, "伺服id，角色名未设置"));
            return;
        }
        // Optional arg.params map; missing number, extra1 or extra2 entries are sent as empty
        // strings.
        Object given = aEvent.get("arg.params");
        Map<?, ?> params = given instanceof Map ? (Map<?, ?>) given : new HashMap<>();
        KGEvent event = new KGEvent(shared, "event.platform.wyzf.start");
        event.put("arg.activity", activity);
        event.put("arg.product", product);
        event.put("arg.product.number", params.get("number") == null ? "" : params.get("number"));
        event.put("arg.server", server);
        event.put("arg.role", role);
        event.put("arg.extra.1", params.get("extra1") == null ? "" : params.get("extra1"));
        event.put("arg.extra.2", params.get("extra2") == null ? "" : params.get("extra2"));
        shared.trigger(event);
    }

    /**
     * The parameters are built on the calling thread from the current user and game state. With no
     * user the Request fails without a network call, and the failure event is raised.
     */
    private void sendPreRegistrationRewards(final Object aPurchase) {
        WSRBEU shared = WSRBEU.shared();
        final LTUser user = mUser;
        final HashMap<String, String> params = new HashMap<>();
        params.put("userid", user == null ? "" : user.ID);
        params.put("role", shared.getmGameRoleName());
        params.put("server", shared.getmGameServer());
        params.put("locale", shared.getLocale());
        async(res -> user == null ? ZRError.MOERROR_USER_NO_LOGIN : mService.sendPreRegistrationRewards(res, params),
                (ret, res) -> {
                    KGEvent event = new KGEvent(this, 0 == ret
                            ? "mosdk_evetnt_send_google_pre_registration_rewards_success"
                            : "mosdk_evetnt_send_google_pre_registration_rewards_failed");
                    // The purchase object from the request is returned on both the success and the
                    // failure event, so listeners can match the reply to it.
                    event.put("aPurchase", aPurchase);
                    WSRBEU.shared().trigger(event);
                });
    }

    //endregion

    //region QZTradeDelegate (Google billing's listener)

    @Override
    public void requestProductsSuccess(BKProduct[] aProducts) {
        // The flag is set before forwarding, so the game can start purchases as soon as it hears
        // of the products.
        mProductsLoaded = true;
        QZTradeDelegate game = WSRBEU.shared().getTradeListener();
        if (game != null) {
            game.requestProductsSuccess(aProducts);
        }
    }

    /**
     * Forwards billing's failure unchanged and leaves mProductsLoaded as it was.
     */
    @Override
    public void requestProductsFailure(ZRError aError) {
        QZTradeDelegate game = WSRBEU.shared().getTradeListener();
        if (game != null) {
            game.requestProductsFailure(aError);
        }
    }

    /**
     * A paid purchase (args arg.channel, arg.order, gp_order, gp_json, gp_sign): the platform
     * completes the order, the game gets buyProductSuccess {arg.channel, arg.order, arg.product},
     * then the purchase is consumed.
     */
    @Override
    public void buyProductSuccess(Map<String, Object> aArgs) {
        // The arguments are copied before the worker starts and then passed to completeOrder
        // through the result map, so Service reads gp_order, gp_json and gp_sign from there.
        final HashMap<String, Object> args = new HashMap<>(aArgs);
        async(res -> {
            res.putAll(args);
            return mService.completeOrder(res);
        }, (ret, res) -> {
            QZTradeDelegate game = WSRBEU.shared().getTradeListener();
            if (0 != ret) {
                // On failure the purchase is not consumed, and the game gets
                // MOERROR_COMPLETE_ORDER_FAIL with a "code|message" text from describe.
                showError(mContext, ret, res);
                if (game != null) {
                    game.buyProductFailure(new ZRError(ZRError.MOERROR_COMPLETE_ORDER_FAIL, describe(ret, res)));
                }
                return;
            }
            if (game != null) {
                Object orderId = args.get("arg.order");
                // The product is null when the order id is not in mOrders, for example for an
                // order not created in this session.
                LVOrder order = orderId instanceof String ? mOrders.get(orderId) : null;
                HashMap<String, Object> result = new HashMap<>();
                result.put("arg.channel", args.get("arg.channel"));
                result.put("arg.order", orderId);
                result.put("arg.product", order != null ? order.getProduct() : null);
                game.buyProductSuccess(result);
            }
            // consume is called without arguments; billing answers through consumeSuccess or
            // consumeFailure.
            KHBilling billing = WSRBEU.shared().getBilling(KHBillingType.gp);
            if (billing != null) {
                billing.consume();
            }
        });
    }

    @Override
    public void buyProductFailure(ZRError aError) {
        QZTradeDelegate game = WSRBEU.shared().getTradeListener();
        if (game != null) {
            game.buyProductFailure(aError);
        }
    }

    /**
     * The purchase is consumed: the game gets consumeSuccess {arg.channel, arg.order, arg.product}
     * and the billing end event goes out.
     */
    @Override
    public void consumeSuccess(Map<String, ?> aArgs) {
        // The order is removed from mOrders here, which ends its tracking; later events for the
        // same id get a null product.
        Object channel = aArgs.get("arg.channel");
        Object orderId = aArgs.get("arg.order");
        LVOrder order = orderId instanceof String ? mOrders.remove(orderId) : null;
        BKProduct product = order != null ? order.getProduct() : null;

        WSRBEU shared = WSRBEU.shared();
        QZTradeDelegate game = shared.getTradeListener();
        if (game != null) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("arg.channel", channel);
            result.put("arg.order", orderId);
            result.put("arg.product", product);
            game.consumeSuccess(result);
        }

        KGEvent event = new KGEvent(this, "event.platform.billing.end");
        event.put("arg.channel", channel);
        event.put("arg.order", orderId);
        event.put("arg.product", product);
        event.put("arg.context", mContext);
        shared.trigger(event);
    }

    @Override
    public void consumeFailure(ZRError aError) {
        QZTradeDelegate game = WSRBEU.shared().getTradeListener();
        if (game != null) {
            game.consumeFailure(aError);
        }
    }

    //endregion

    //region QWActivity.StateListener

    @Override
    public boolean onCreate(QWActivity aActivity, Bundle savedInstanceState) {
        // Screens are chosen by the case name given to QWActivity.Companion.start in startCase.
        // Cases not listed here return false.
        String aCase = aActivity.getCase();
        HashMap<String, Object> args = new HashMap<>();
        if (CASE_LOGIN.equals(aCase)) {
            aActivity.state(ChangeUserForm.class, args);
            return true;
        }
        if (CASE_AUTOMATIC_LOGIN.equals(aCase)) {
            aActivity.state(AutomaticLoginFrom.class, args);
            return true;
        }
        if (CASE_USER_CENTER.equals(aCase)) {
            LTUser user = mUser;
            // The user may have logged out after the user-centre screen was opened, so the screen
            // closes instead of showing an empty menu.
            if (user == null) {
                aActivity.dismiss();
                return true;
            }
            args.put("arg.user", user);
            aActivity.state(MenuForm.class, args);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy(QWActivity aActivity) {
    }

    @Override
    public void onResume(QWActivity aActivity) {
    }

    @Override
    public void onPause(QWActivity aActivity) {
    }

    @Override
    public void onConfigurationChanged(QWActivity aActivity, Configuration aConfig) {
    }

    @Override
    public boolean onActivityResult(QWActivity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    @Override
    public boolean onNewIntent(QWActivity aActivity, Intent aIntent) {
        return false;
    }

    //endregion

    //region Helpers

    /**
     * Runs aRequest on a new thread and aReply with its result on the main thread.
     */
    private void async(final Request aRequest, final Reply aReply) {
        // Each call starts a new thread, with no pool or queue, so replies can arrive in any order
        // across calls.
        new Thread(() -> {
            final Map<String, Object> res = new HashMap<>();
            int ret;
            try {
                ret = aRequest.run(res);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ret = ZRError.MOERROR_INTERNAL_ERROR;
            }
            final int result = ret;
            mHandler.post(() -> aReply.done(result, res));
        }).start();
    }

    /**
     * Maps a result code to a string resource name for HWUtil. A server error uses the server's
     * Integer code when present, else the unknown-error text.
     */
    private static void showError(Context aContext, int aRet, Map<String, Object> aRes) {
        switch (aRet) {
            case ZRError.MOERROR_ARGS_ERROR:
                HWUtil.errorMessageBS(aContext, "mosdk_str_i_args_error");
                break;
            case ZRError.MOERROR_NETWORK_ERROR:
                HWUtil.errorMessageBS(aContext, "mosdk_str_i_network_error");
                break;
            case ZRError.MOERROR_DATA_ERROR:
                HWUtil.errorMessageBS(aContext, "mosdk_str_i_data_error");
                break;
            case ZRError.MOERROR_INTERNAL_ERROR:
                HWUtil.errorMessageBS(aContext, "mosdk_str_i_internal_error");
                break;
            case ZRError.MOERROR_SERVER_RET_ERROR:
                Object code = aRes.get("code");
                if (code instanceof Integer) {
                    HWUtil.errorMessageBSWithCode(aContext, (Integer) code);
                    break;
                }
                HWUtil.errorMessageBS(aContext, "mosdk_str_i_unknown_error");
                break;
            default:
                HWUtil.errorMessageBS(aContext, "mosdk_str_i_unknown_error");
                break;
        }
    }

    /**
     * The server's own code and message for a server error, else the result code.
     */
    private static ZRError errorOf(int aRet, Map<String, Object> aRes) {
        // Example: a server error with code 2001 and message "bad" gives ZRError(2001, "bad"); a
        // network error gives ZRError(MOERROR_NETWORK_ERROR, message) with message "" when the map
        // has none.
        Object code = aRes.get("code");
        if (ZRError.MOERROR_SERVER_RET_ERROR == aRet && code instanceof Integer) {
            return new ZRError((Integer) code, str(aRes.get("message")));
        }
        return new ZRError(aRet, str(aRes.get("message")));
    }

    /**
     * Example: code 2001 with message "bad" gives "2001|bad".
     */
    private static String describe(int aRet, Map<String, Object> aRes) {
        ZRError error = errorOf(aRet, aRes);
        return error.getCode() + "|" + error.getMessage();
    }

    /**
     * Anything that is not a String, including null and numbers, becomes "", so callers never get
     * null.
     */
    private static String str(Object aValue) {
        return aValue instanceof String ? (String) aValue : "";
    }

    //endregion
}
