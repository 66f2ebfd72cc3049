package com.brinorel.mdeivy.wsrbe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brinorel.mdeivy.wsrbe.ptkj.Defaults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers of the SDK: resources looked up by name, messages, HTTP, device and package
 * data, hashes and the input rules of the account forms.
 */
public final class HWUtil {
    /**
     * Connect and read timeout of every request, in milliseconds.
     */
    private static final int HTTP_TIMEOUT = 10000;

    /**
     * Server codes shown by errorMessageBSWithCode use the string named this prefix plus the
     * code, a minus sign written as "n": 200104 -> mosdk_str_e_200104, -12 -> mosdk_str_e_n12.
     */
    private static final String ERROR_CODE_PREFIX = "mosdk_str_e_";

    // Account names: 6-20 letters, digits or underscores.
    private static final Pattern USER_PATTERN = Pattern.compile("^[A-Za-z0-9_]{6,20}$");
    // User ids are numeric.
    private static final Pattern USER_ID_PATTERN = Pattern.compile("^[0-9]{1,20}$");
    // Passwords travel as the MD5 digest: 32 hex digits.
    private static final Pattern DIGEST_PATTERN = Pattern.compile("^[0-9a-fA-F]{32}$");
    // Typed passwords: 6-20 printable ASCII characters without spaces.
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[\\x21-\\x7E]{6,20}$");
    // Phone numbers without the area code: 5-15 digits.
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^[0-9]{5,15}$");
    // Area codes as the picker shows them, "+86"; the plus may be left out.
    private static final Pattern PHONE_CODE_PATTERN = Pattern.compile("^\\+?[0-9]{1,4}$");
    // Verification codes sent by SMS or e-mail: 4-8 digits.
    private static final Pattern CHECK_NUMBER_PATTERN = Pattern.compile("^[0-9]{4,8}$");

    private HWUtil() {
    }

    //region resources by name

    /**
     * Id of the resource aName of type aType, looked up in the app's package and then in the
     * SDK's own; 0 when absent.
     */
    private static int identifier(Context aContext, String aName, String aType) {
        if (aContext == null || aName == null || aName.isEmpty()) {
            return 0;
        }
        int id = aContext.getResources().getIdentifier(aName, aType, aContext.getPackageName());
        if (0 == id) {
            String sdkPackage = HWUtil.class.getPackage().getName();
            if (!sdkPackage.equals(aContext.getPackageName())) {
                id = aContext.getResources().getIdentifier(aName, aType, sdkPackage);
            }
        }
        return id;
    }

    /**
     * The string resource aName, formatted with aArgs when any are given; "" when absent.
     */
    public static String getLocalizedString(Context aContext, String aName, Object... aArgs) {
        int id = identifier(aContext, aName, "string");
        if (0 == id) {
            return "";
        }
        if (aArgs == null || aArgs.length == 0) {
            return aContext.getString(id);
        }
        try {
            return aContext.getString(id, aArgs);
        } catch (IllegalFormatException e) {
            // A text whose placeholders do not fit the arguments is shown as written.
            return aContext.getString(id);
        }
    }

    /**
     * The integer resource aName; -1 when absent, which http_request reads as the default port.
     */
    public static int getInteger(Context aContext, String aName) {
        int id = identifier(aContext, aName, "integer");
        if (0 == id) {
            return -1;
        }
        return aContext.getResources().getInteger(id);
    }

    public static int getStyleIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "style");
    }

    public static int getLayoutIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "layout");
    }

    /**
     * Id of the view id resource aName.
     */
    public static int getIdentifier(Context aContext, String aName) {
        return identifier(aContext, aName, "id");
    }

    /**
     * The color resource aName; 0 (transparent) when absent.
     */
    public static int getColor(Context aContext, String aName) {
        int id = identifier(aContext, aName, "color");
        if (0 == id) {
            return 0;
        }
        return ContextCompat.getColor(aContext, id);
    }

    /**
     * The drawable resource aName; null when absent.
     */
    public static Drawable getDrawable(Context aContext, String aName) {
        int id = identifier(aContext, aName, "drawable");
        if (0 == id) {
            return null;
        }
        return ContextCompat.getDrawable(aContext, id);
    }

    //endregion

    //region numbers and text

    /**
     * aValue as a decimal int, surrounding spaces ignored; aDef when null or not a number.
     */
    public static int intValue(String aValue, int aDef) {
        if (aValue == null) {
            return aDef;
        }
        try {
            return Integer.parseInt(aValue.trim());
        } catch (NumberFormatException e) {
            return aDef;
        }
    }

    /**
     * aValue encoded for a URL query or form body in UTF-8; null gives "".
     */
    public static String encodeURL(String aValue) {
        if (aValue == null) {
            return "";
        }
        try {
            return URLEncoder.encode(aValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * MD5 of the UTF-8 bytes of aValue as 32 lower-case hex digits; null is hashed as "".
     */
    public static String digest(String aValue) {
        byte[] bytes = (aValue == null ? "" : aValue).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
                sb.append(Character.forDigit(b & 0x0F, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * The whole signed parameter string, used as a POST body or a GET query.
     * The pairs are sorted by key (String order). The sign is the MD5 (lower-case hex) of the
     * plain pairs "k1=v1&k2=v2" with aSecret appended; the result carries the pairs URL-encoded
     * and the sign last: "k1=enc(v1)&k2=enc(v2)&sign=md5(k1=v1&k2=v2 + secret)".
     * Empty values are kept as "k=". A null secret counts as "".
     */
    public static String md5Sign(Hashtable<String, String> aParams, String aSecret) {
        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        if (aParams != null) {
            List<String> keys = new ArrayList<>(aParams.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                String value = aParams.get(key);
                if (plain.length() > 0) {
                    plain.append('&');
                    encoded.append('&');
                }
                plain.append(key).append('=').append(value);
                encoded.append(encodeURL(key)).append('=').append(encodeURL(value));
            }
        }
        String sign = digest(plain.toString() + (aSecret == null ? "" : aSecret));
        if (encoded.length() > 0) {
            encoded.append('&');
        }
        encoded.append("sign=").append(sign);
        return encoded.toString();
    }

    /**
     * "name[id]"; the forms split it on "[".
     */
    public static String getDisplayName(Context aContext, LTUser aUser) {
        if (aUser == null) {
            return "";
        }
        return aUser.getName() + "[" + aUser.getID() + "]";
    }

    //endregion

    //region input rules

    private static boolean matches(Pattern aPattern, String aValue) {
        return aValue != null && aPattern.matcher(aValue).matches();
    }

    /**
     * Account name: 6-20 letters, digits or underscores.
     */
    public static boolean validUser(String aName) {
        return matches(USER_PATTERN, aName);
    }

    /**
     * User id: digits only.
     */
    public static boolean validUserId(String aId) {
        return matches(USER_ID_PATTERN, aId);
    }

    /**
     * Takes the password digest: 32 hex digits.
     */
    public static boolean validPassword(String aDigest) {
        return matches(DIGEST_PATTERN, aDigest);
    }

    /**
     * Takes the typed password: 6-20 printable ASCII characters, no spaces.
     */
    public static boolean validPasswordLevel(String aPassword) {
        return matches(PASSWORD_PATTERN, aPassword);
    }

    public static boolean validEmail(String aEmail) {
        return aEmail != null && aEmail.length() <= 100 && Patterns.EMAIL_ADDRESS.matcher(aEmail).matches();
    }

    /**
     * Phone number without the area code: 5-15 digits.
     */
    public static boolean validPhoneNumber(String aNumber) {
        return matches(PHONE_NUMBER_PATTERN, aNumber);
    }

    /**
     * Area code such as "+86": 1-4 digits, the plus optional.
     */
    public static boolean validPhoneCode(String aCode) {
        return matches(PHONE_CODE_PATTERN, aCode);
    }

    /**
     * Verification code: 4-8 digits.
     */
    public static boolean validCheckNumber(String aCode) {
        return matches(CHECK_NUMBER_PATTERN, aCode);
    }

    //endregion

    //region messages

    private static void runOnMainThread(Runnable aTask) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            aTask.run();
        } else {
            new Handler(Looper.getMainLooper()).post(aTask);
        }
    }

    private static void toast(final Context aContext, final String aText, final int aDuration) {
        if (aContext == null || aText == null || aText.isEmpty()) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(aContext, aText, aDuration).show();
            }
        });
    }

    public static void infoMessage(Context aContext, String aText) {
        toast(aContext, aText, Toast.LENGTH_SHORT);
    }

    public static void errorMessage(Context aContext, String aText) {
        toast(aContext, aText, Toast.LENGTH_LONG);
    }

    /**
     * Shows the string resource aName; nothing when it is absent.
     */
    public static void infoMessageBS(Context aContext, String aName) {
        infoMessage(aContext, getLocalizedString(aContext, aName));
    }

    public static void errorMessageBS(Context aContext, String aName) {
        errorMessage(aContext, getLocalizedString(aContext, aName));
    }

    /**
     * Shows the text of a server code: the string mosdk_str_e_CODE (minus written "n") if the
     * app has one, else mosdk_str_i_unknown_error.
     */
    public static void errorMessageBSWithCode(Context aContext, int aCode) {
        String text = getLocalizedString(aContext, ERROR_CODE_PREFIX + String.valueOf(aCode).replace('-', 'n'));
        if (text.isEmpty()) {
            text = getLocalizedString(aContext, "mosdk_str_i_unknown_error");
        }
        errorMessage(aContext, text);
    }

    private static Activity activityOf(Context aContext) {
        Context context = aContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * An alert with an OK button over the activity of aContext; an empty title shows none.
     * Without a running activity the message becomes a toast.
     */
    public static void showMessage(final Context aContext, final String aTitle, final String aMessage) {
        if (aContext == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityOf(aContext);
                if (activity == null || activity.isFinishing()) {
                    infoMessage(aContext, aMessage);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (aTitle != null && !aTitle.isEmpty()) {
                    builder.setTitle(aTitle);
                }
                builder.setMessage(aMessage == null ? "" : aMessage);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }

    //endregion

    //region system

    /**
     * A new instance of aClassName through its public no-argument constructor, or null when the
     * class is missing, is not an aType or cannot be built.
     */
    public static <T> T newInstance(String aClassName, Class<T> aType) {
        if (aClassName == null || aClassName.isEmpty() || aType == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(aClassName);
            if (!aType.isAssignableFrom(c)) {
                return null;
            }
            return aType.cast(c.getConstructor().newInstance());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Opens aUrl in the app that handles it, as a new task when aContext is no activity.
     */
    public static void openURL(Context aContext, String aUrl) {
        if (aContext == null || aUrl == null || aUrl.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        if (!(aContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            aContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser: nothing to open it with.
        }
    }

    /**
     * The id of this installation: made once (ANDROID_ID, or a random UUID without one) and kept
     * in Defaults. Null without a context.
     */
    public static synchronized String getDeviceID(Context aContext) {
        if (aContext == null) {
            return null;
        }
        String id = Defaults.getDeviceID(aContext);
        if (!id.isEmpty()) {
            return id;
        }
        id = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        Defaults.setDeviceID(aContext, id);
        return id;
    }

    public static PackageInfo getPackageInfo(Context aContext) {
        if (aContext == null) {
            return null;
        }
        try {
            return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * One key hash per certificate that signs the app: Base64 (no wrap) of the SHA-1 of the
     * certificate. Null when the package or its signatures cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String[] keyHashs(Context aContext) {
        if (aContext == null) {
            return null;
        }
        PackageManager pm = aContext.getPackageManager();
        Signature[] signatures = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(aContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null) {
                    signatures = info.signingInfo.getApkContentsSigners();
                }
            }
            if (signatures == null || signatures.length == 0) {
                signatures = pm.getPackageInfo(aContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            String[] hashs = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                md.reset();
                hashs[i] = Base64.encodeToString(md.digest(signatures[i].toByteArray()), Base64.NO_WRAP);
            }
            return hashs;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static int dip2px(Context aContext, float aDip) {
        float density = aContext.getResources().getDisplayMetrics().density;
        return (int) (aDip * density + 0.5f);
    }

    /**
     * Measures aView unconstrained, so its measured size is known before layout.
     */
    public static void measure(View aView) {
        if (aView == null) {
            return;
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        aView.measure(spec, spec);
    }

    //endregion

    //region http

    /**
     * Blocking request to scheme://aHost[:aPort]aPath, https when aHttps; aPort -1 leaves the port
     * out. A POST sends aBody as a form body, any other method appends it as the query.
     * aLang, when not empty, goes as Accept-Language. Returns the reply body, "" on any failure.
     * Never call it on the main thread.
     */
    public static String http_request(String aMethod, boolean aHttps, String aHost, int aPort, String aPath,
                                      String aLang, String aBody) {
        if (aHost == null || aHost.isEmpty()) {
            return "";
        }
        String method = (aMethod == null || aMethod.isEmpty()) ? "GET" : aMethod.toUpperCase(Locale.ROOT);
        String path = aPath == null ? "" : aPath;
        if (!path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        String body = aBody == null ? "" : aBody;
        boolean post = "POST".equals(method);
        if (!post && !body.isEmpty()) {
            path = path + (path.indexOf('?') > -1 ? '&' : '?') + body;
        }
        try {
            URL url = new URL(aHttps ? "https" : "http", aHost, aPort, path);
            String ret = request(url, method, post ? body : null, aLang, true);
            return ret == null ? "" : ret;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Blocking request to aUrl as it stands (MOClient's GET). aData, when not empty, is sent as a
     * form body with a POST. aFollowRedirects lets the connection follow redirects. Returns the
     * reply body, null on any failure.
     */
    public static String http_request(URL aUrl, String aMethod, String aData, boolean aFollowRedirects) {
        if (aUrl == null) {
            return null;
        }
        String method = (aMethod == null || aMethod.isEmpty()) ? "GET" : aMethod.toUpperCase(Locale.ROOT);
        String body = ("POST".equals(method) && aData != null) ? aData : null;
        return request(aUrl, method, body, null, aFollowRedirects);
    }

    private static String request(URL aUrl, String aMethod, String aBody, String aLang, boolean aFollowRedirects) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) aUrl.openConnection();
            connection.setRequestMethod(aMethod);
            connection.setConnectTimeout(HTTP_TIMEOUT);
            connection.setReadTimeout(HTTP_TIMEOUT);
            connection.setInstanceFollowRedirects(aFollowRedirects);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            if (aLang != null && !aLang.isEmpty()) {
                connection.setRequestProperty("Accept-Language", aLang);
            }
            if (aBody != null) {
                byte[] bytes = aBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //endregion
}
