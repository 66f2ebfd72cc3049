package com.brinorel.mdeivy.wsrbe;

/**
 * An order for one product, created on the platform server (/platform/a/d) before the store's buy
 * flow starts. The server's order id travels through the store as the obfuscated account id and
 * comes back with the purchase as "arg.order".
 */
public class LVOrder {
    private String mID = "";
    private boolean mSandbox = false;

    private final String mDevice;
    private final String mAppId;
    private final String mUserId;
    private final String mChannel;
    private final BKProduct mProduct;
    private final String mLocale;
    private final String mServerId;
    private final String mRoleName;
    private final String mExtra1;
    private final String mExtra2;

    /**
     * @param aChannel billing channel, e.g. "gp"
     * @param aServerId game server and aRoleName game role, as submitted by the game
     * @param aExtra1 the game's extra values, passed back by the server
     */
    public LVOrder(String aDevice, String aAppId, String aUserId, String aChannel, BKProduct aProduct,
                   String aLocale, String aServerId, String aRoleName, String aExtra1, String aExtra2) {
        this.mDevice = aDevice == null ? "" : aDevice;
        this.mAppId = aAppId == null ? "" : aAppId;
        this.mUserId = aUserId == null ? "" : aUserId;
        this.mChannel = aChannel == null ? "" : aChannel;
        this.mProduct = aProduct;
        this.mLocale = aLocale == null ? "" : aLocale;
        this.mServerId = aServerId == null ? "" : aServerId;
        this.mRoleName = aRoleName == null ? "" : aRoleName;
        this.mExtra1 = aExtra1 == null ? "" : aExtra1;
        this.mExtra2 = aExtra2 == null ? "" : aExtra2;
    }

    /**
     * The server's order id; "" until the order is created.
     */
    public String getID() {
        return mID;
    }

    public void setID(String aID) {
        this.mID = aID == null ? "" : aID;
    }

    /**
     * True when the server marked the order as a test order (isTest 1).
     */
    public boolean isSandbox() {
        return mSandbox;
    }

    public void setSandbox(boolean aSandbox) {
        this.mSandbox = aSandbox;
    }

    public BKProduct getProduct() {
        return mProduct;
    }

    /**
     * The whole /platform/a/d body, laid out as wyzf's order body: role name and extras are
     * URL-encoded, cburl is sent empty and gameSuffix comes last.
     */
    public String toPostString() {
        String suffix = WSRBEU.shared().getValue("mosdk_morlia_app_suffix");
        StringBuilder builder = new StringBuilder();
        builder.append("device=").append(mDevice)
                .append("&appId=").append(mAppId)
                .append("&userId=").append(mUserId)
                .append("&channel=").append(mChannel)
                .append("&productName=").append(mProduct == null ? "" : mProduct.getIdentifier())
                .append("&locale=").append(mLocale)
                .append("&serverId=").append(mServerId)
                .append("&roleName=").append(HWUtil.encodeURL(mRoleName))
                .append("&extra1=").append(HWUtil.encodeURL(mExtra1))
                .append("&extra2=").append(HWUtil.encodeURL(mExtra2))
                .append("&cburl=")
                .append("&gameSuffix=").append(suffix == null ? "" : suffix);
        return builder.toString();
    }
}
