package com.brinorel.mdeivy.wsrbe;

/**
 * A platform account. ID, name and token come from the server. The other attributes tell where the
 * account comes from; ptkj.Plugin sets them after a login or a bind and stores them with the account
 * list: guest = logged in through /visitor; quick (third) account = no password (guest, Facebook,
 * Google); bounded = the reply carried "arg.user.bindaccount"; Facebook/Google come from
 * "arg.user.bind.third.account.type".
 */
public class LTUser {
    public static final String THIRD_TYPE_FACEBOOK = "facebook";
    public static final String THIRD_TYPE_GOOGLE = "google";

    /**
     * Numeric user id. Kotlin reads it as .ID (this field) or .id (getID).
     */
    public String ID;
    private String mName;
    private String mToken;

    private boolean mGuestAccount = false;
    private boolean mQuickAccount = false;
    private String mBindAccount = "";
    private String mThirdAccountType = "";

    public LTUser(String aId, String aName, String aToken) {
        this.ID = aId == null ? "" : aId;
        this.mName = aName == null ? "" : aName;
        this.mToken = aToken == null ? "" : aToken;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        this.mName = aName == null ? "" : aName;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String aToken) {
        this.mToken = aToken == null ? "" : aToken;
    }

    /**
     * Logged in through /visitor.
     */
    public boolean isGuestAccount() {
        return mGuestAccount;
    }

    public void setGuestAccount(boolean aGuest) {
        this.mGuestAccount = aGuest;
    }

    /**
     * An account without a password (guest, Facebook or Google login).
     */
    public boolean isQuickAccount() {
        return mQuickAccount;
    }

    public void setQuickAccount(boolean aQuick) {
        this.mQuickAccount = aQuick;
    }

    /**
     * Same as a quick account: no password.
     */
    public boolean isThirdAccount() {
        return mQuickAccount;
    }

    /**
     * The platform account bound to this one ("arg.user.bindaccount"); "" when not bound.
     */
    public String getBindAccount() {
        return mBindAccount;
    }

    public void setBindAccount(String aAccount) {
        this.mBindAccount = aAccount == null ? "" : aAccount;
    }

    /**
     * A third account that has been bound to a platform account.
     */
    public boolean isThirdAccountBounded() {
        return !mBindAccount.isEmpty();
    }

    /**
     * Third type ("arg.user.bind.third.account.type"), e.g. "facebook" or "google"; "" if none.
     */
    public String getThirdAccountType() {
        return mThirdAccountType;
    }

    public void setThirdAccountType(String aType) {
        this.mThirdAccountType = aType == null ? "" : aType;
    }

    public boolean isFacebookBound() {
        return THIRD_TYPE_FACEBOOK.equalsIgnoreCase(mThirdAccountType);
    }

    public boolean isGoogleAccount() {
        return THIRD_TYPE_GOOGLE.equalsIgnoreCase(mThirdAccountType);
    }
}
