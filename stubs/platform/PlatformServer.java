/*
 * Stand-in for the platform's own server (sign-in, accounts, verification codes, config,
 * products, orders, statistics and activities) and for the ad service, for the tests and the
 * example run. It is no part of the SDK: it answers the SDK's clients over HTTPS on loopback,
 * each request a GET or form POST to a path of its own, each answer JSON whose first fields give a
 * result code and message ("ret"/"error", "state"/"message", or the ad service's "result"/"desc";
 * 0 for success) and then the data; the sync and ad requests are signed with md5 of their sorted
 * fields and a secret. It keeps accounts, tokens, codes and orders in memory, reads its config
 * and products from config.json and products.json beside this file, and prints each verification
 * code it would send by SMS or e-mail.
 *
 * Its own error codes (the "code" a client shows through the string mosdk_str_e_CODE):
 * 1001 a parameter is missing or malformed, 1002 account name taken, 1003 wrong account or
 * password, 1004 no such account, 1005 phone number bound to another account, 1006 e-mail bound to
 * another account, 1007 wrong verification code or none sent, 1008 the verification step was
 * skipped, 1009 phone number or e-mail is not the account's, 1010 token expired, 1011 already
 * bound, 1012 wrong app key, 1013 bad sign, 1014 unknown product, 1015 unknown order, 1016 reward
 * already received, 1017 order completion is down (setCompletionDown). The ad service answers
 * result 1 when it has no ad.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {
    /** The app's mosdk_morlia_host / mosdk_morlia_port. */
    public static final String HOST = "localhost";
    public static final int PORT = 8443;
    /** MOClient's MOSDK_AD, https://ad.vendor.example/api/, which a hosts file sends to loopback. */
    public static final int AD_PORT = 443;
    public static final String AD_IMAGE_URL = "https://" + HOST + ":" + PORT + "/platform/ad.png";

    private static final int E_ARGS = 1001, E_NAME_TAKEN = 1002, E_LOGIN = 1003, E_NO_ACCOUNT = 1004,
            E_PHONE_TAKEN = 1005, E_EMAIL_TAKEN = 1006, E_CODE = 1007, E_NOT_VERIFIED = 1008, E_MISMATCH = 1009,
            E_TOKEN = 1010, E_BOUND = 1011, E_APP = 1012, E_SIGN = 1013, E_PRODUCT = 1014, E_ORDER = 1015,
            E_REWARD = 1016, E_COMPLETION_DOWN = 1017;
    /** MOClient's R_DATA_FRESH: the client's config is current. */
    private static final int R_DATA_FRESH = -12;
    /** Another class loader's server of this JVM (Robolectric runs one per sandbox). */
    private static final String RUNNING_KEY = "platform.stand-in.stop";

    private static PlatformServer sRunning;

    /** One request as received: method, path and its parameters (query and form body, decoded). */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String aMethod, String aPath, Map<String, String> aParams) {
            method = aMethod;
            path = aPath;
            params = Collections.unmodifiableMap(aParams);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final class Account {
        final String uid;
        String name = "", password = "", areaCode = "", phone = "", email = "", token = "", device = "";
        String guestDevice = "", google = "", facebook = "", facebookToken = "", thirdType = "";
        boolean mayReset, mayChangePhone;
        String emailChangeCode = "";
        int qualification;
        boolean tip;
        int likes, shares;
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, List<Integer>> granted = new HashMap<>();
        final Set<String> rewards = new LinkedHashSet<>();

        Account(String aUid) {
            uid = aUid;
        }

        /** A guest or third-party account that has been given a name and password of its own. */
        boolean bound() {
            return !password.isEmpty() && !(guestDevice.isEmpty() && google.isEmpty() && facebook.isEmpty());
        }
    }

    /**
     * A route's answer: for an enveloped route the fields beside ret/error or state/message (null
     * for none), else a JSONObject, an HTML String or PNG bytes.
     */
    private interface Route {
        Object answer(Map<String, String> aParams) throws JSONException;
    }

    /** A refused request; its code and message go out in the route's envelope. */
    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int aCode, String aMessage) {
            super(aMessage);
            code = aCode;
        }
    }

    /** Service.kt's and wyzf's envelope, and KHBaseHttp's. */
    private static final String[] RET = {"ret", "error"}, STATE = {"state", "message"};

    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mAdImage = solidPng(64, 64, 0x336699);
    private final String mAdDigest = md5(mAdImage);
    private File mDir;
    private HttpsServer mServer;
    private HttpsServer mAdServer;
    private ExecutorService mExecutor;

    private String mKeyHash;
    private String mModified;
    private int mInitResult;
    private final Map<String, String> mAppVars = new LinkedHashMap<>();
    private JSONObject mFacebookActivities;
    private String mProductsModified;
    private JSONArray mProducts;
    private JSONArray mDiscounts;

    private final List<Account> mAccounts = new ArrayList<>();
    private int mNextUid = 10000001;
    private int mNextOrder = 1;
    /** Codes waiting to be checked, and the last one sent, by phone ("86 13800000000") or e-mail. */
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mLastCodes = new HashMap<>();
    /** Phones whose code was accepted, for a registration or a bind. */
    private final Set<String> mVerifiedPhones = new LinkedHashSet<>();
    private final List<Map<String, String>> mOrders = new ArrayList<>();
    private boolean mCompletionDown;
    private final List<String> mEvents = new ArrayList<>();
    private final List<Request> mRequests = new ArrayList<>();
    private JSONObject mAd;

    private PlatformServer() {
    }

    //region API for tests and the example run

    /**
     * Starts the platform server on localhost:8443 and the ad service on ad.vendor.example:443 with
     * the data files of aDataDir (stubs/platform), or returns the running one. The TLS key is the
     * keystore of -Djavax.net.ssl.keyStore (the build's target/stand-in.p12).
     */
    public static synchronized PlatformServer start(File aDataDir) throws IOException {
        if (sRunning != null) {
            return sRunning;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        PlatformServer server = new PlatformServer();
        server.mDir = aDataDir;
        server.load();
        server.listen();
        sRunning = server;
        Runnable stop = server::stop;
        System.getProperties().put(RUNNING_KEY, stop);
        return server;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if (mAdServer != null) {
            mAdServer.stop(0);
            mAdServer = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        synchronized (PlatformServer.class) {
            if (sRunning == this) {
                sRunning = null;
            }
        }
    }

    /** Forgets accounts, codes, orders, events, requests and the ad, and reads the data files again. */
    public synchronized void reset() throws IOException {
        mAccounts.clear();
        mCodes.clear();
        mLastCodes.clear();
        mVerifiedPhones.clear();
        mOrders.clear();
        mCompletionDown = false;
        mEvents.clear();
        mRequests.clear();
        mAd = null;
        load();
    }

    /** Changes one config value; the next sync of a client gets it (modified moves on). */
    public synchronized void setAppVar(String aKey, String aValue) {
        mAppVars.put(aKey, aValue);
        touch();
    }

    public synchronized void removeAppVar(String aKey) {
        mAppVars.remove(aKey);
        touch();
    }

    public synchronized void setInitResult(int aInitResult) {
        mInitResult = aInitResult;
        touch();
    }

    public synchronized String modified() {
        return mModified;
    }

    /**
     * The ad every space gets: a record object as JSON (modifiers, duration, image, link, title,
     * desc, width, height, bgcolor, digest), each field missing taking a default; "{}" gives this
     * server's PNG (AD_IMAGE_URL, digest adDigest()). Null: no ad.
     */
    public synchronized void setAd(String aRecordJson) throws JSONException {
        if (aRecordJson == null) {
            mAd = null;
            return;
        }
        JSONObject given = new JSONObject(aRecordJson);
        JSONObject record = new JSONObject();
        record.put("modifiers", given.optInt("modifiers", 1));
        record.put("duration", given.optInt("duration", 3000));
        record.put("image", given.optString("image", AD_IMAGE_URL));
        record.put("link", given.optString("link", "https://" + HOST + ":" + PORT + "/platform/help?topic=ad"));
        record.put("title", given.optString("title", "Example ad"));
        record.put("desc", given.optString("desc", "An ad of the stand-in ad service"));
        record.put("width", given.optInt("width", 64));
        record.put("height", given.optInt("height", 64));
        record.put("bgcolor", given.optInt("bgcolor", 0xFF000000));
        record.put("digest", given.optString("digest", given.has("image") ? "" : mAdDigest));
        mAd = record;
    }

    /** Lower-case MD5 hex of the PNG at AD_IMAGE_URL. */
    public String adDigest() {
        return mAdDigest;
    }

    /** The last code sent to a phone ("+86 13800000000", "8613800000000") or an e-mail; null if none. */
    public synchronized String lastCode(String aPhoneOrEmail) {
        for (Map.Entry<String, String> e : mLastCodes.entrySet()) {
            if (target(e.getKey()).equals(target(aPhoneOrEmail))) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The statistics events (addDot names) received, in order. */
    public synchronized List<String> events() {
        return new ArrayList<>(mEvents);
    }

    /**
     * Orders in order of creation: orderId, status (created, completed, web) and every parameter
     * received on creation and completion.
     */
    public synchronized List<Map<String, String>> orders() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> order : mOrders) {
            list.add(new LinkedHashMap<>(order));
        }
        return list;
    }

    /** Accounts: uid, account, password (digest), areaCode, phone, email, token, guestDevice, google, facebook, thirdType. */
    public synchronized List<Map<String, String>> accounts() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Account a : mAccounts) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("uid", a.uid);
            m.put("account", a.name);
            m.put("password", a.password);
            m.put("areaCode", a.areaCode);
            m.put("phone", a.phone);
            m.put("email", a.email);
            m.put("token", a.token);
            m.put("guestDevice", a.guestDevice);
            m.put("google", a.google);
            m.put("facebook", a.facebook);
            m.put("thirdType", a.thirdType);
            list.add(m);
        }
        return list;
    }

    /** Every request received since the start or the last reset. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /**
     * An account a person made earlier; aPasswordDigest is the MD5 hex the app sends. The area
     * code goes without "+"; empty strings for no phone or e-mail. Returns the uid.
     */
    public synchronized String addAccount(String aName, String aPasswordDigest, String aAreaCode, String aPhone,
                                          String aEmail) {
        Account a = newAccount(aName);
        a.password = aPasswordDigest == null ? "" : aPasswordDigest.toLowerCase();
        a.areaCode = digits(aAreaCode);
        a.phone = digits(aPhone);
        a.email = aEmail == null ? "" : aEmail.trim().toLowerCase();
        return a.uid;
    }

    /** isHaveQualification of /platform/config/checkUserQualification for a user; 0 by default. */
    public synchronized void setQualification(String aUid, int aValue) {
        Account a = byUid(aUid);
        if (a != null) {
            a.qualification = aValue;
        }
    }

    /** Whether /platform/a/e refuses every order completion (1017), as when that service is down; no by default. */
    public synchronized void setCompletionDown(boolean aDown) {
        mCompletionDown = aDown;
    }

    /** Whether /platform/config/checkUserQualificationUpdate tells the app to show its tip; no by default. */
    public synchronized void setUserTip(String aUid, boolean aShow) {
        Account a = byUid(aUid);
        if (a != null) {
            a.tip = aShow;
        }
    }

    //endregion

    //region transport

    private void listen() throws IOException {
        SSLContext tls = tls();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform stand-in");
            t.setDaemon(true);
            return t;
        });
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.setExecutor(mExecutor);
        route(mServer, "/platform/config/zzzinit", null, this::sync);
        route(mServer, "/platform/config/addDot", RET, this::addDot);
        route(mServer, "/platform/config/b", RET, this::products);
        route(mServer, "/platform/config/a", RET, this::discounts);
        route(mServer, "/mproduct/plist", null, this::productList);
        route(mServer, "/platform/config/checkUserQualification", RET, this::qualification);
        route(mServer, "/platform/config/checkUserQualificationUpdate", RET, this::userTip);
        route(mServer, "/platform/activity/commonActivity", RET, p -> reward(user(p.get("userid")), p));
        route(mServer, "/platform/activity/commonacitvity", STATE, p -> reward(user(p.get("userId")), p));
        route(mServer, "/platform/a/d", RET, this::createOrder);
        route(mServer, "/platform/a/e", RET, this::completeOrder);
        route(mServer, "/platform/a/c", null, this::webOrder);
        route(mServer, "/platform/help", null, this::help);
        route(mServer, "/platform/ad.png", null, p -> mAdImage);
        String accountPath = "/platform/phone/new/";
        route(mServer, accountPath + "randomAccount", RET, this::randomAccount);
        route(mServer, accountPath + "register", RET, p -> register(p, false));
        route(mServer, accountPath + "newRegister", RET, p -> register(p, true));
        route(mServer, accountPath + "newBind", RET, p -> bind(p, true));
        route(mServer, accountPath + "bind", RET, p -> bind(p, false));
        route(mServer, accountPath + "login", RET, this::login);
        route(mServer, accountPath + "visitor", RET, this::visitor);
        route(mServer, accountPath + "thirdlogin", RET, this::thirdLogin);
        route(mServer, accountPath + "bindVisitor", RET, this::bindVisitor);
        route(mServer, accountPath + "sendPhoneCode", STATE, this::sendPhoneCode);
        route(mServer, accountPath + "checkPhoneCode", STATE, this::checkPhoneCode);
        route(mServer, accountPath + "sendFindPasswordPhoneCode", STATE, p -> send(ownPhone(p)));
        route(mServer, accountPath + "checkFindPasswordPhoneCode", STATE, p -> checkOwnPhone(p, true));
        route(mServer, accountPath + "sendFindPasswordEmailCode", STATE, p -> send(ownEmail(p)));
        route(mServer, accountPath + "checkFindPasswordEmailCode", STATE, this::checkFindPasswordEmailCode);
        route(mServer, accountPath + "resetPassword", STATE, this::resetPassword);
        route(mServer, accountPath + "sendOldPhoneCode", STATE, p -> send(ownPhone(p)));
        route(mServer, accountPath + "checkOldPhoneCode", STATE, p -> checkOwnPhone(p, false));
        route(mServer, accountPath + "sendNewPhoneCode", STATE, this::sendNewPhoneCode);
        route(mServer, accountPath + "changePhone", STATE, this::changePhone);
        route(mServer, accountPath + "sendOldEmailCode", STATE, p -> send(ownEmail(p)));
        route(mServer, accountPath + "checkOldEmailCode", STATE, this::checkOldEmailCode);
        route(mServer, accountPath + "changeEmail", STATE, this::changeEmail);
        route(mServer, "/platform/facebook/activity", STATE, this::facebookActivity);
        route(mServer, "/platform/facebook/like", STATE, this::facebookLike);
        route(mServer, "/platform/facebook/share", STATE, this::facebookShare);
        route(mServer, "/platform/facebook/invite", STATE, this::facebookInvite);
        mServer.start();
        try {
            mAdServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AD_PORT), 0);
            mAdServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            mAdServer.setExecutor(mExecutor);
            route(mAdServer, "/api/", null, this::ad);
            mAdServer.start();
        } catch (IOException e) {
            mAdServer = null;
            System.err.println("platform stand-in: no ad service, port " + AD_PORT + ": " + e);
        }
        System.out.println("platform stand-in: listening on https://" + HOST + ":" + PORT);
    }

    private static SSLContext tls() throws IOException {
        String file = System.getProperty("javax.net.ssl.keyStore");
        if (file == null || file.isEmpty()) {
            throw new IOException("platform stand-in: no TLS key; run with -Djavax.net.ssl.keyStore=target/stand-in.p12");
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            // The first provider's TLS: under Robolectric Conscrypt, with which the JDK's own TLS
            // cannot start in the same JVM.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** aEnvelope: RET or STATE, or null for a route that answers whole. */
    private void route(HttpsServer aServer, String aPath, String[] aEnvelope, Route aRoute) {
        aServer.createContext(aPath, exchange -> answer(exchange, aEnvelope, aRoute));
    }

    private void answer(HttpExchange aExchange, String[] aEnvelope, Route aRoute) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(aExchange.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(aExchange.getRequestMethod())) {
                parse(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            Object reply;
            synchronized (this) {
                mRequests.add(new Request(aExchange.getRequestMethod(), aExchange.getRequestURI().getPath(), params));
                try {
                    reply = aRoute.answer(params);
                    if (aEnvelope != null) {
                        reply = envelope(aEnvelope, 0, "", (JSONObject) reply);
                    }
                } catch (Refused r) {
                    reply = envelope(aEnvelope, r.code, r.getMessage(), null);
                }
            }
            byte[] body;
            String type;
            if (reply instanceof byte[]) {
                body = (byte[]) reply;
                type = "image/png";
            } else if (reply instanceof JSONObject) {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
            aExchange.getResponseHeaders().set("Content-Type", type);
            aExchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = aExchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            aExchange.sendResponseHeaders(500, -1);
        } finally {
            aExchange.close();
        }
    }

    /** Code and message first (clients read them first), then aFields; aFields as they are if they hold a code. */
    private static JSONObject envelope(String[] aKeys, int aCode, String aMessage, JSONObject aFields)
            throws JSONException {
        if (aFields != null && aFields.has(aKeys[0])) {
            return aFields;
        }
        JSONObject reply = new JSONObject().put(aKeys[0], aCode).put(aKeys[1], aMessage);
        for (Iterator<String> keys = aFields == null ? null : aFields.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, aFields.get(key));
        }
        return reply;
    }

    /**
     * "k=v&k=v" with empty pairs skipped (KHBaseHttp starts with "&"). Values are URL-decoded; one
     * that is not valid URL encoding is kept as it came.
     */
    private static void parse(String aText, Map<String, String> aParams) {
        if (aText == null) {
            return;
        }
        for (String pair : aText.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            aParams.put(decode(key), decode(value));
        }
    }

    private static String decode(String aValue) {
        try {
            return URLDecoder.decode(aValue, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return aValue;
        }
    }

    //endregion

    //region data

    private void load() throws IOException {
        try {
            JSONObject config = new JSONObject(read("config.json"));
            mKeyHash = config.getString("keyHash");
            mModified = config.getString("modified");
            mInitResult = config.getInt("initResult");
            mAppVars.clear();
            JSONObject vars = config.getJSONObject("appVars");
            for (Iterator<String> keys = vars.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mAppVars.put(key, vars.getString(key));
            }
            mFacebookActivities = config.getJSONObject("facebookActivities");
            JSONObject products = new JSONObject(read("products.json"));
            mProductsModified = products.getString("modified");
            mProducts = products.getJSONArray("products");
            mDiscounts = products.getJSONArray("discounts");
        } catch (JSONException e) {
            throw new IOException("platform stand-in: bad data file in " + mDir, e);
        }
    }

    private String read(String aName) throws IOException {
        return new String(Files.readAllBytes(new File(mDir, aName).toPath()), StandardCharsets.UTF_8);
    }

    /** A config change: a new modified, so a client's refresh is not answered "unchanged". */
    private void touch() {
        mModified = String.valueOf(Math.max(Long.parseLong(mModified) + 1, System.currentTimeMillis() / 1000));
    }

    //endregion

    //region config, statistics, help, ad

    /**
     * MOClient's sync: the sign is md5(sorted plain pairs + secret); the secret is the digest of
     * the app's key hash on a first run (time "0") and empty on a refresh.
     */
    private Object sync(Map<String, String> p) throws JSONException {
        String time = p.getOrDefault("time", "");
        if (!signed(p, "0".equals(time) ? md5(mKeyHash.getBytes(StandardCharsets.UTF_8)) : "")) {
            return envelope(RET, E_SIGN, "Bad sign: this app is not signed with the key the platform knows", null);
        }
        if (!"0".equals(time) && time.equals(mModified)) {
            return envelope(RET, R_DATA_FRESH, "", null);
        }
        return envelope(RET, 0, "", new JSONObject().put("modified", mModified).put("initResult", mInitResult)
                .put("appVars", new JSONObject(mAppVars)));
    }

    private static boolean signed(Map<String, String> p, String aSecret) {
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5((plain + aSecret).getBytes(StandardCharsets.UTF_8)).equals(p.get("sign"));
    }

    private Object addDot(Map<String, String> p) {
        mEvents.add(required(p, "dotName"));
        return null;
    }

    private Object help(Map<String, String> p) {
        String topic = p.getOrDefault("topic", "");
        return page("Help", "<p>The example game's help" + (topic.isEmpty() ? "" : ": " + html(topic)) + ".</p>");
    }

    /** The ad service: a GET signed like the sync, with the digest of the app's key hash; result 1: no ad. */
    private Object ad(Map<String, String> p) throws JSONException {
        if (!signed(p, md5(mKeyHash.getBytes(StandardCharsets.UTF_8)))) {
            return new JSONObject().put("result", E_SIGN).put("desc", "Bad sign");
        }
        if (mAd == null) {
            return new JSONObject().put("result", 1).put("desc", "No ad");
        }
        return new JSONObject().put("result", 0).put("desc", "").put("record", new JSONObject(mAd.toString()));
    }

    //endregion

    //region accounts (Service.kt's envelope)

    private Object randomAccount(Map<String, String> p) throws JSONException {
        String name;
        do {
            name = "player" + (100000 + mRandom.nextInt(900000));
        } while (byName(name) != null);
        return new JSONObject().put("account", name);
    }

    /** /register (e-mail) and /newRegister (phone, after checkPhoneCode). */
    private Object register(Map<String, String> p, boolean aPhone) throws JSONException {
        String name = required(p, "account");
        String password = password(p);
        require(appKey().equals(p.get("sign")), E_APP, "Wrong app key");
        require(byName(name) == null, E_NAME_TAKEN, "This account name is taken");
        if (aPhone) {
            freePhone(p, null, true);
        } else {
            freeEmail(p, null);
        }
        Account a = newAccount(name);
        a.password = password;
        a.areaCode = digits(p.get("areaCode"));
        a.phone = digits(p.get("phoneNumber"));
        a.email = email(p);
        a.device = p.getOrDefault("device", "");
        a.token = token();
        return signedIn(a);
    }

    /**
     * /newBind (phone, after checkPhoneCode) and /bind (e-mail): a guest or third-party account
     * gets a name and password of its own. data {uid, name, token, facebook, google}.
     */
    private Object bind(Map<String, String> p, boolean aPhone) throws JSONException {
        String name = required(p, "user");
        String password = password(p);
        require(appKey().equals(p.get("app_key")), E_APP, "Wrong app key");
        Account a = user(p.get("uid"));
        require(a.password.isEmpty(), E_BOUND, "This account is bound already");
        Account named = byName(name);
        require(named == null || named == a, E_NAME_TAKEN, "This account name is taken");
        if (aPhone) {
            freePhone(p, a, true);
            a.areaCode = digits(p.get("areaCode"));
            a.phone = digits(p.get("phoneNumber"));
        } else {
            freeEmail(p, a);
            a.email = email(p);
        }
        a.name = name;
        a.password = password;
        return new JSONObject().put("data", new JSONObject().put("uid", a.uid).put("name", a.name)
                .put("token", a.token).put("facebook", a.facebook).put("google", a.google));
    }

    /** Password login (account, password) or token login (account, token); each login a new token. */
    private Object login(Map<String, String> p) throws JSONException {
        Account a = byName(p.get("account"));
        if (p.containsKey("token")) {
            require(a != null, E_NO_ACCOUNT, "No such account");
            require(!a.token.isEmpty() && a.token.equals(p.get("token")), E_TOKEN, "The login has expired; log in again");
        } else {
            require(a != null && !a.password.isEmpty() && a.password.equalsIgnoreCase(p.getOrDefault("password", "")),
                    E_LOGIN, "Wrong account or password");
        }
        a.token = token();
        return signedIn(a);
    }

    /** Guest login: one account per device. */
    private Object visitor(Map<String, String> p) throws JSONException {
        String device = required(p, "devicesn");
        Account a = null;
        for (Account each : mAccounts) {
            a = device.equals(each.guestDevice) ? each : a;
        }
        if (a == null) {
            a = newAccount("");
            a.name = "guest_" + a.uid;
            a.guestDevice = device;
            a.device = device;
        }
        a.token = token();
        return signedIn(a);
    }

    /** Facebook (thirdlibid, accesstoken) or Google (thirdlibid) login: one account per third id. */
    private Object thirdLogin(Map<String, String> p) throws JSONException {
        String type = required(p, "type");
        String id = required(p, "thirdlibid");
        boolean facebook = "facebook".equals(type);
        require(facebook || "google".equals(type), E_ARGS, "Unknown type " + type);
        Account a = null;
        for (Account each : mAccounts) {
            a = id.equals(facebook ? each.facebook : each.google) ? each : a;
        }
        if (a == null) {
            a = newAccount("");
            a.name = type + "_" + a.uid;
            a.thirdType = type;
            a.google = facebook ? "" : id;
            a.facebook = facebook ? id : "";
        }
        if (facebook) {
            a.facebookToken = required(p, "accesstoken");
        }
        a.token = token();
        return signedIn(a);
    }

    /** Binds a Google id to a logged-in account (user_id, token). */
    private Object bindVisitor(Map<String, String> p) throws JSONException {
        Account a = user(p.get("user_id"));
        String id = required(p, "third_id");
        require("google".equals(p.get("third_type")), E_ARGS, "Only Google ids are bound");
        require(!a.token.isEmpty() && a.token.equals(p.get("token")), E_TOKEN, "The login has expired; log in again");
        for (Account each : mAccounts) {
            require(each == a || !id.equals(each.google), E_BOUND, "This Google account is bound to another account");
        }
        a.google = id;
        a.thirdType = "google";
        return signedIn(a);
    }

    /** data {uid, account, token}; account: the name a guest or third account was bound to. */
    private JSONObject signedIn(Account a) throws JSONException {
        JSONObject data = new JSONObject().put("uid", a.uid).put("account", a.name).put("token", a.token);
        return new JSONObject().put("account", a.bound() ? a.name : "").put("thirdType", a.thirdType).put("data", data);
    }

    //endregion

    //region verification codes (KHBaseHttp's envelope)

    /** Code for a phone to register or bind: one bound to no account. */
    private Object sendPhoneCode(Map<String, String> p) {
        return send(freePhone(p, null, false));
    }

    private Object checkPhoneCode(Map<String, String> p) {
        String key = check(phone(p), p.get("code"));
        mVerifiedPhones.add(key);
        return null;
    }

    /** Accepts the code of the account's phone: it may then reset its password, or change its phone. */
    private Object checkOwnPhone(Map<String, String> p, boolean aReset) {
        check(ownPhone(p), p.get("code"));
        Account a = account(p);
        a.mayReset |= aReset;
        a.mayChangePhone |= !aReset;
        return null;
    }

    private Object checkFindPasswordEmailCode(Map<String, String> p) {
        Account a = account(p);
        require(!a.email.isEmpty(), E_MISMATCH, "The account has no e-mail");
        check(a.email, p.get("code"));
        a.mayReset = true;
        return null;
    }

    /** After a find-password code: the new password and a new token, data {uid, account, token}. */
    private Object resetPassword(Map<String, String> p) throws JSONException {
        Account a = account(p);
        require(a.mayReset, E_NOT_VERIFIED, "Check the verification code first");
        a.password = password(p);
        a.mayReset = false;
        a.token = token();
        return new JSONObject().put("data", new JSONObject().put("uid", a.uid).put("account", a.name).put("token", a.token));
    }

    /** Code to the new phone, once the old phone's code was accepted. */
    private Object sendNewPhoneCode(Map<String, String> p) {
        Account a = account(p);
        require(a.mayChangePhone, E_NOT_VERIFIED, "Check the code of the old phone first");
        return send(freePhone(p, a, false));
    }

    /** Checks the new phone's code and binds the new phone to the account. */
    private Object changePhone(Map<String, String> p) {
        Account a = account(p);
        require(a.mayChangePhone, E_NOT_VERIFIED, "Check the code of the old phone first");
        check(freePhone(p, a, false), p.get("code"));
        a.areaCode = digits(p.get("areaCode"));
        a.phone = digits(p.get("phoneNumber"));
        a.mayChangePhone = false;
        return null;
    }

    /** Checks the old e-mail's code; the same code then goes with changeEmail. */
    private Object checkOldEmailCode(Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        check(ownEmail(p), code);
        account(p).emailChangeCode = code;
        return null;
    }

    /** Binds the new e-mail, with the code checkOldEmailCode accepted. */
    private Object changeEmail(Map<String, String> p) {
        Account a = account(p);
        require(!a.emailChangeCode.isEmpty() && a.emailChangeCode.equals(p.get("code")), E_NOT_VERIFIED,
                "Check the code of the old e-mail first");
        freeEmail(p, a);
        a.email = email(p);
        a.emailChangeCode = "";
        return null;
    }

    /** A fresh 6-digit code for a phone or e-mail key, "sent" by printing it. */
    private Object send(String aKey) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(aKey, code);
        mLastCodes.put(aKey, code);
        System.out.println("platform stand-in: code " + code + " for " + (aKey.contains("@") ? "" : "+") + aKey);
        return null;
    }

    /** Refused unless aCode is the code sent to aKey, which it then uses up. */
    private String check(String aKey, String aCode) {
        String sent = mCodes.get(aKey);
        require(sent != null, E_CODE, "No verification code was sent; ask for one");
        require(sent.equals(aCode), E_CODE, "Wrong verification code");
        mCodes.remove(aKey);
        return aKey;
    }

    /** The key of the phone of p ("86 13800000000"). */
    private static String phone(Map<String, String> p) {
        String area = digits(p.get("areaCode"));
        String phone = digits(p.get("phoneNumber"));
        require(!area.isEmpty() && !phone.isEmpty(), E_ARGS, "A phone number is required");
        return area + " " + phone;
    }

    /** The phone of p, bound to no account but aOwner; aVerified: its code was accepted (and is used up). */
    private String freePhone(Map<String, String> p, Account aOwner, boolean aVerified) {
        String key = phone(p);
        Account owner = byPhone(key);
        require(owner == null || owner == aOwner, E_PHONE_TAKEN, "This phone number is bound to another account");
        require(!aVerified || mVerifiedPhones.remove(key), E_NOT_VERIFIED, "Check the phone's verification code first");
        return key;
    }

    /** The phone of p, which must be the phone of the account of p. */
    private String ownPhone(Map<String, String> p) {
        String key = phone(p);
        require(account(p) == byPhone(key), E_MISMATCH, "This phone number is not the account's");
        return key;
    }

    private static String email(Map<String, String> p) {
        return p.getOrDefault("email", "").trim().toLowerCase();
    }

    private String freeEmail(Map<String, String> p, Account aOwner) {
        String email = email(p);
        require(email.contains("@"), E_ARGS, "An e-mail address is required");
        Account owner = byEmail(email);
        require(owner == null || owner == aOwner, E_EMAIL_TAKEN, "This e-mail is bound to another account");
        return email;
    }

    private String ownEmail(Map<String, String> p) {
        String email = email(p);
        require(!email.isEmpty() && email.equals(account(p).email), E_MISMATCH, "This e-mail is not the account's");
        return email;
    }

    //endregion

    //region products and orders

    /** /mproduct/plist: r, d and products {id, name, channel, locale, title, desc, pri, curCode, curSym, priAM}. */
    private Object productList(Map<String, String> p) throws JSONException {
        String name = p.getOrDefault("name", "");
        JSONArray list = new JSONArray();
        for (int i = 0; i < mProducts.length(); i++) {
            JSONObject product = mProducts.getJSONObject(i);
            if (name.isEmpty() || name.equals(product.getString("productName"))) {
                list.put(new JSONObject().put("id", product.getString("productId"))
                        .put("name", product.getString("productName"))
                        .put("channel", product.getString("productChannelName"))
                        .put("locale", product.getString("localeCode"))
                        .put("title", product.getString("title"))
                        .put("desc", product.getString("description"))
                        .put("pri", product.getString("pri"))
                        .put("curCode", product.getString("currencyCode"))
                        .put("curSym", product.getString("currencySymbol"))
                        .put("priAM", product.getLong("priMillion")));
            }
        }
        return new JSONObject().put("r", 0).put("d", "").put("products", list);
    }

    /** /platform/config/b: the products of the channels asked for (and of the names, if any). */
    private Object products(Map<String, String> p) throws JSONException {
        Set<String> channels = csv(p.get("channel"));
        Set<String> names = csv(p.get("names"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < mProducts.length(); i++) {
            JSONObject product = mProducts.getJSONObject(i);
            if (channels.contains(product.getString("productChannelName"))
                    && (names.isEmpty() || names.contains(product.getString("productName")))) {
                list.put(product);
            }
        }
        return new JSONObject().put("modified", mProductsModified).put("data", new JSONObject().put("products", list));
    }

    /** /platform/config/a: the discounted prices {priOld, priNew, productName}. */
    private Object discounts(Map<String, String> p) throws JSONException {
        Set<String> names = csv(p.get("names"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < mDiscounts.length(); i++) {
            JSONObject discount = mDiscounts.getJSONObject(i);
            if (names.isEmpty() || names.contains(discount.getString("productName"))) {
                list.put(discount);
            }
        }
        return new JSONObject().put("data", new JSONObject().put("products", list));
    }

    private Object qualification(Map<String, String> p) throws JSONException {
        Account a = byUid(p.get("userid"));
        if (a == null) {
            return envelope(RET, E_NO_ACCOUNT, "No such account", null).put("isHaveQualification", 0);
        }
        return new JSONObject().put("isHaveQualification", a.qualification);
    }

    private Object userTip(Map<String, String> p) throws JSONException {
        return new JSONObject().put("aString", user(p.get("userId")).tip ? "babba" : "");
    }

    /** An activity's reward (activityId; 4: Google pre-registration): once per user. */
    private Object reward(Account a, Map<String, String> p) {
        require(a.rewards.add(p.getOrDefault("activityId", "")), E_REWARD, "The reward was received already");
        return null;
    }

    /** Creates an order (LVOrder.toPostString() or wyzf's body): orderId, isTest. */
    private Object createOrder(Map<String, String> p) throws JSONException {
        if (byUid(p.get("userId")) == null || product(p.get("productName")) == null) {
            return envelope(RET, byUid(p.get("userId")) == null ? E_NO_ACCOUNT : E_PRODUCT, "Unknown user or product", null)
                    .put("orderId", "").put("isTest", 0);
        }
        return new JSONObject().put("orderId", newOrder(p, "created")).put("isTest", 0);
    }

    /** Completes an order, keeping the store's receipt (gp_order, gp_json, gp_sign or gpOrder, ...). */
    private Object completeOrder(Map<String, String> p) throws JSONException {
        String id = p.getOrDefault("orderId", "");
        if (mCompletionDown) {
            return envelope(RET, E_COMPLETION_DOWN, "Order completion is down", null).put("orderId", id);
        }
        for (Map<String, String> order : mOrders) {
            if (id.equals(order.get("orderId"))) {
                for (Map.Entry<String, String> e : p.entrySet()) {
                    order.putIfAbsent(e.getKey(), e.getValue());
                }
                order.put("status", "completed");
                return new JSONObject().put("orderId", id);
            }
        }
        return envelope(RET, E_ORDER, "Unknown order", null).put("orderId", id);
    }

    /** The web payment page of wyzf (browser GET or WlActivity POST): names product and order. */
    private Object webOrder(Map<String, String> p) throws JSONException {
        JSONObject product = product(p.get("productId"));
        if (product == null || byUid(p.get("userId")) == null) {
            return page("Payment", "<p>This order cannot be paid: unknown product or user.</p>");
        }
        String id = newOrder(p, "web");
        return page("Payment", "<p>Order " + html(id) + "</p><p>" + html(product.getString("title")) + " ("
                + html(product.getString("productName")) + ") x " + html(p.getOrDefault("productnumber", ""))
                + ", " + html(product.getString("currencySymbol") + product.getString("pri")) + "</p><p>Role "
                + html(p.getOrDefault("roleName", "")) + " on server " + html(p.getOrDefault("serverId", ""))
                + ", paid through " + html(p.getOrDefault("channel", "")) + "</p>");
    }

    private String newOrder(Map<String, String> p, String aStatus) {
        String id = "WS" + (1000000 + mNextOrder++);
        Map<String, String> order = new LinkedHashMap<>();
        order.put("orderId", id);
        order.put("status", aStatus);
        order.putAll(p);
        mOrders.add(order);
        return id;
    }

    private JSONObject product(String aName) throws JSONException {
        for (int i = 0; i < mProducts.length(); i++) {
            if (mProducts.getJSONObject(i).getString("productName").equals(aName)) {
                return mProducts.getJSONObject(i);
            }
        }
        return null;
    }

    //endregion

    //region Facebook activities (KHBaseHttp's envelope)

    /** Each activity of config.json ("1" like, "2" share, "3" invite) with the user's num and ureward. */
    private Object facebookActivity(Map<String, String> p) throws JSONException {
        Account a = user(p.get("userId"));
        JSONObject data = new JSONObject();
        for (Iterator<String> keys = mFacebookActivities.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = new JSONObject(mFacebookActivities.getJSONObject(key).toString());
            item.put("num", "1".equals(key) ? a.likes : "2".equals(key) ? a.shares : a.invited.size());
            item.put("ureward", new JSONArray(grant(a, key, 0)));
            data.put(key, item);
        }
        return new JSONObject().put("data", data);
    }

    /** data "1": the account is not bound (no password of its own), "2": rewarded now, "3": rewarded before. */
    private Object facebookLike(Map<String, String> p) throws JSONException {
        Account a = user(p.get("userId"));
        String result = a.password.isEmpty() ? "1" : a.likes > 0 ? "3" : "2";
        if ("2".equals(result)) {
            a.likes = 1;
            grant(a, "1", a.likes);
        }
        return new JSONObject().put("data", result);
    }

    private Object facebookShare(Map<String, String> p) throws JSONException {
        Account a = user(p.get("userId"));
        a.shares++;
        return new JSONObject().put("data", new JSONArray(grant(a, "2", a.shares)));
    }

    /** Counts the friends invited (to), grants the rewards reached; data: every reward num granted. */
    private Object facebookInvite(Map<String, String> p) throws JSONException {
        Account a = user(p.get("userId"));
        a.invited.addAll(csv(p.get("to")));
        return new JSONObject().put("data", new JSONArray(grant(a, "3", a.invited.size())));
    }

    /** Grants the rewards of activity aKey whose num aCount reaches; returns all granted so far. */
    private List<Integer> grant(Account a, String aKey, int aCount) throws JSONException {
        List<Integer> granted = a.granted.computeIfAbsent(aKey, k -> new ArrayList<>());
        JSONObject activity = mFacebookActivities.optJSONObject(aKey);
        JSONArray rows = activity == null ? null : activity.optJSONArray("reward");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            int num = rows.getJSONObject(i).getInt("num");
            if (num <= aCount && !granted.contains(num)) {
                granted.add(num);
            }
        }
        return new ArrayList<>(granted);
    }

    //endregion

    //region helpers

    private Account newAccount(String aName) {
        Account a = new Account(String.valueOf(mNextUid++));
        a.name = aName;
        mAccounts.add(a);
        return a;
    }

    private Account byUid(String aUid) {
        for (Account a : mAccounts) {
            if (a.uid.equals(aUid)) {
                return a;
            }
        }
        return null;
    }

    private Account byName(String aName) {
        for (Account a : mAccounts) {
            if (a.name.equals(aName)) {
                return a;
            }
        }
        return null;
    }

    /** By the key of a phone, "86 13800000000". */
    private Account byPhone(String aKey) {
        for (Account a : mAccounts) {
            if (!a.phone.isEmpty() && aKey.equals(a.areaCode + " " + a.phone)) {
                return a;
            }
        }
        return null;
    }

    private Account byEmail(String aEmail) {
        for (Account a : mAccounts) {
            if (!a.email.isEmpty() && a.email.equals(aEmail)) {
                return a;
            }
        }
        return null;
    }

    private String appKey() {
        return mAppVars.getOrDefault("mosdk_morlia_app_key", "");
    }

    private String token() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return hex(bytes);
    }

    private static void require(boolean aOk, int aCode, String aMessage) {
        if (!aOk) {
            throw new Refused(aCode, aMessage);
        }
    }

    private static String required(Map<String, String> p, String aKey) {
        String value = p.getOrDefault(aKey, "");
        require(!value.isEmpty(), E_ARGS, aKey + " is required");
        return value;
    }

    /** The password of p: the MD5 hex the app sends, kept as it is. */
    private static String password(Map<String, String> p) {
        String value = p.getOrDefault("password", "");
        require(value.matches("[0-9a-fA-F]{32}"), E_ARGS, "A password is required");
        return value.toLowerCase();
    }

    /** The account named by the "account" parameter. */
    private Account account(Map<String, String> p) {
        Account a = byName(p.get("account"));
        require(a != null, E_NO_ACCOUNT, "No such account");
        return a;
    }

    private Account user(String aUid) {
        Account a = byUid(aUid);
        require(a != null, E_NO_ACCOUNT, "No such account");
        return a;
    }

    private static String digits(String aValue) {
        return aValue == null ? "" : aValue.replaceAll("[^0-9]", "");
    }

    /** A phone ("+86 13800000000" or "8613800000000": its digits) or an e-mail (lower case), to compare. */
    private static String target(String aPhoneOrEmail) {
        if (aPhoneOrEmail == null) {
            return "";
        }
        return aPhoneOrEmail.contains("@") ? aPhoneOrEmail.trim().toLowerCase() : digits(aPhoneOrEmail);
    }

    private static Set<String> csv(String aValue) {
        Set<String> set = new LinkedHashSet<>();
        if (aValue != null) {
            for (String item : aValue.split(",")) {
                if (!item.isEmpty()) {
                    set.add(item);
                }
            }
        }
        return set;
    }

    private static String page(String aTitle, String aBody) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(aTitle) + "</title></head><body><h1>"
                + html(aTitle) + "</h1>" + aBody + "</body></html>";
    }

    private static String html(String aText) {
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(byte[] aBytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(aBytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] aBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : aBytes) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    private static byte[] solidPng(int aWidth, int aHeight, int aRgb) {
        BufferedImage image = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < aHeight; y++) {
            for (int x = 0; x < aWidth; x++) {
                image.setRGB(x, y, aRgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    //endregion
}
