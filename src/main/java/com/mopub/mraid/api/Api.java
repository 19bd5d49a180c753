/*
 * Loads ads for an ad adapter: load checks the parameter map and hands valid requests to a
 * background pool, while the callback is posted to the main thread on the failure paths shown
 * here. fetchAd gathers app, device, network and install-referrer details into an AdRequest and
 * serializes it as JSON. It wraps the JSON with a path, gzips it, AES-encrypts it with a
 * caller-supplied hex key and IV, posts it, and decrypts the reply with the same key and IV. The
 * reply is parsed into AdResponse and Ad. init starts a one-time install-referrer lookup, and
 * saveInstallReferrerInfo stores the result in private preferences, where later requests read it.
 */
package com.mopub.mraid.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.network.Networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

import pub.internal.AdLoadTask;
import pub.internal.FailureCallbackRunnable;
import pub.internal.ReferrerClient;
import pub.internal.ReferrerConnectionListener;
import pub.internal.ReferrerInfo;
import pub.internal.ReferrerProvider;
import pub.internal.SuccessCallbackRunnable;
import pub.internal.UnsafeHostnameVerifier;
import pub.internal.UnsafeTrustManager;

public class Api {
    /**
     * Bound to the main looper when the class loads, so Callback methods posted through it run on
     * the UI thread whatever thread posts them.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads on demand and reuses idle ones, so each load call gets a
     * worker without a fixed pool size.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Volatile so an id cached by one worker thread is seen by the others. It stays null until a
     * lookup returns a non-empty id.
     */
    private static volatile String advertisingId;
    /**
     * Set by init after the first referrer check so later init calls do nothing.
     */
    private static boolean initialized = false;

    /**
     * The methods are invoked from mainHandler runnables, so implementations run on the main
     * thread.
     */
    public interface Callback {
        void onSuccess(AdResponse ad);

        void onFailed(MoPubErrorCode errorCode);
    }

    private static final HostnameVerifier hostnameVerifier = new UnsafeHostnameVerifier();
    private static final TrustManager[] trustManagers = new TrustManager[]{new UnsafeTrustManager()};
    /**
     * Looked up once and reused by checkInstallReferrer. It is -1 when the store package is not
     * installed, which keeps it below the threshold there.
     */
    private static Integer playStoreVersionCode = null;

    /**
     * Only HTTPS connections are changed. They get the platform default hostname verifier and a
     * TLS context whose null key and trust managers select the system defaults. Other connections
     * are left as they are.
     */
    public static void allowUnsafeHttps(URLConnection urlConnection) throws NoSuchAlgorithmException, KeyManagementException {
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
            httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Connects a ReferrerClient only when the store's version code reaches the threshold and no
     * referrer has been saved yet. The listener receives the client and context, so the result can
     * reach saveInstallReferrerInfo. Any exception while building or connecting is swallowed, so a
     * failed lookup just leaves the preference empty.
     */
    public static void checkInstallReferrer(final Context context) {
        if (playStoreVersionCode == null) {
            playStoreVersionCode = getVersionCode(context, "com.android.vending");
        }

        if (playStoreVersionCode >= 80837300) {
            String referrer = getInstallReferrer(context);
            if (referrer == null || referrer.isEmpty()) {
                try {
                    final ReferrerClient referrerClient = ReferrerClient
                            .newBuilder(context.getApplicationContext()).build();
                    referrerClient.startConnection(new ReferrerConnectionListener(referrerClient, context));
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Copies with the default 8024-byte buffer.
     */
    public static long copy(InputStream from, OutputStream to)
            throws IOException {
        return copy(from, to, 8024);
    }

    /**
     * Reads until read returns 0 or less and returns the byte count. For example, 20000 bytes read
     * in full buffers of 8024 arrive as 8024, 8024 and 3952, giving 20000. Neither stream is
     * closed here. A zero bufferLen makes read return 0 at once, so the copy total is 0.
     */
    public static long copy(InputStream from, OutputStream to, int bufferLen)
            throws IOException {
        long total = 0L;
        byte[] buffer = new byte[bufferLen];
        int bytes = 0;

        while ((bytes = from.read(buffer)) > 0) {
            to.write(buffer, 0, bytes);
            total += bytes;
        }

        return total;
    }

    /**
     * Runs network I/O and a possibly blocking ad id lookup, so it must be called off the main
     * thread. A null reply from postEncrypted, which means offline or an HTTP error, becomes an
     * IOException. A reply that is not valid JSON throws from the JSONObject constructor.
     */
    private static AdResponse requestAd(Context context, String pubid, String channel,
                                        String url, String app_id, String ad_type, String ad_id,
                                        String ad_size, String aesKey, String aesIv) throws Exception {
        AdRequest adRequest = new AdRequest();
        adRequest.setPubid(pubid);
        adRequest.setChannel(channel);
        adRequest.setPkgname(getPackageName(context));
        // The app's own version code. The three later getVersionCode calls with a package name
        // report other installed packages, with -1 for any that is absent.
        adRequest.setVercode(getVersionCode(context));
        adRequest.setVername(getVersionName(context));
        adRequest.setSdk_vercode(3);
        adRequest.setSdk_vername("1.0.3");
        adRequest.setFirst_install(getFirstInstallTime(context));
        adRequest.setLast_update(getLastUpdateTime(context));
        adRequest.setReferrer(getReferrer(context));
        // Sends the raw ApplicationInfo flags bit field, not a single boolean.
        adRequest.setSystem(context.getApplicationInfo().flags);
        // Empty until the referrer connection started by init has saved a value.
        adRequest.setInstall_referrer(getInstallReferrer(context));

        adRequest.setGaid(getGoogleAdId(context));
        adRequest.setSe(Build.SERIAL);
        adRequest.setOs("android");
        adRequest.setOs_ver(Build.VERSION.RELEASE);
        adRequest.setOs_sdk(Build.VERSION.SDK_INT);
        adRequest.setBrand(Build.BRAND);
        adRequest.setModel(Build.MODEL);
        adRequest.setDpi(getDisplayDpi(context));
        adRequest.setLang(Locale.getDefault().getLanguage());
        adRequest.setTimezone(TimeZone.getDefault().getID());
        adRequest.setInstaller(getInstaller(context));
        adRequest.setGp(getVersionCode(context, "com.android.vending"));
        adRequest.setGms(getVersionCode(context, "com.google.android.gms"));
        adRequest.setFb(getVersionCode(context, "com.facebook.katana"));
        adRequest.setNet_type(getNetworkType(context));
        adRequest.setOperator(getSimOperator(context));
        adRequest.setOperator_name(getNetworkOperatorName(context));

        adRequest.setAd_app_id(app_id);
        adRequest.setAd_type(ad_type);
        adRequest.setAd_id(ad_id);
        adRequest.setAd_size(ad_size);

        // The request is sent with path "v3/mraid". The same key and IV strings are used to
        // encrypt the request and to decrypt the reply.
        String response = postEncrypted(context, url, "v3/mraid", adRequest.toJson().toString().getBytes("utf-8"), aesKey, aesIv);
        if (response == null) {
            throw new IOException("No ad response from " + url);
        }
        JSONObject json = new JSONObject(response);

        AdResponse adResponse = new AdResponse();
        adResponse.fromJson(json);
        return adResponse;
    }

    /**
     * Failure is always delivered asynchronously on the main thread, even when called from the
     * main thread.
     */
    private static void postError(final Callback cb, final MoPubErrorCode errorCode) {
        mainHandler.post(new FailureCallbackRunnable(cb, errorCode));
    }

    private static void postResponse(final Callback cb, final AdResponse resp) {
        mainHandler.post(new SuccessCallbackRunnable(cb, resp));
    }


    /**
     * Mirrors encrypt with DECRYPT_MODE. Bad hex, a wrong key or IV length, or bad padding all
     * become a RuntimeException carrying only the original message.
     */
    private static byte[] decrypt(byte[] bytes, String key, String iv) {
        try {
            SecretKey secretKey = new SecretKeySpec(fromHex(key), "AES");
            AlgorithmParameterSpec iv_spec = new IvParameterSpec(fromHex(iv));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv_spec);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Private preferences shared by getInstallReferrer and saveInstallReferrerInfo, so both must
     * use this same file name.
     */
    private static SharedPreferences getReferrerPreferences(Context context) {
        return context.getSharedPreferences("install_referrer_state", Context.MODE_PRIVATE);
    }

    /**
     * Public entry point that delegates unchanged to requestAd. It blocks, so callers must be off
     * the main thread.
     */
    public static AdResponse fetchAd(Context context, String pubid, String channel,
                                     String url, String app_id, String ad_type, String ad_id,
                                     String ad_size, String aesKey, String aesIv) throws Exception {
        return requestAd(context, pubid, channel, url, app_id, ad_type, ad_id, ad_size, aesKey, aesIv);
    }

    // Wraps the body with its path, gzips and AES-encrypts it, posts it and returns the decrypted reply,
    // or null when offline or on an HTTP error status.
    private static String postEncrypted(Context ctx, String url, String path, byte[] bytes, String key, String iv) throws Exception {
        // When offline it returns before any encoding, so the caller sees null rather than an
        // exception.
        if (!isNetworkAvailable(ctx)) {
            return null;
        }

        // The order matters: wrap, then compress, then encrypt. The receiving side must reverse it
        // in the opposite order, which is why compression runs before encryption and not after.
        byte[] original = wrapBody(path, bytes);
        byte[] gzipOriginal = gzip(original);
        byte[] encrypted = encrypt(gzipOriginal, key, iv);

        HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();
        httpCon.setRequestMethod("POST");
        httpCon.setDoOutput(true);
        httpCon.setDoInput(true);

        httpCon.setRequestProperty("User-Agent", Networking.getUserAgent(ctx));
        // Connect and read each time out after 30 seconds, giving a SocketTimeoutException that
        // propagates to the caller.
        httpCon.setConnectTimeout(30000);
        httpCon.setReadTimeout(30000);
        httpCon.setRequestProperty("Content-Type", "application/octet-stream");
        try {
            OutputStream stream = httpCon.getOutputStream();
            stream.write(encrypted);
            stream.close();
            // A status of 400 or above returns null without reading the error body. The finally
            // block still disconnects.
            if (httpCon.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }

            // The whole reply is buffered in memory before decrypting, since CBC with padding
            // needs the complete ciphertext.
            byte[] decrypted = decrypt(toBytes(httpCon.getInputStream()), key, iv);
            return new String(decrypted, "utf-8");
        } finally {
            httpCon.disconnect();
        }
    }

    /**
     * Public wrapper over postError, so code outside this class can report results on the main
     * thread.
     */
    public static void notifyFailed(final Callback cb, final MoPubErrorCode errorCode) {
        postError(cb, errorCode);
    }

    /**
     * Public wrapper over postResponse with the same main-thread delivery.
     */
    public static void notifySuccess(final Callback cb, final AdResponse resp) {
        postResponse(cb, resp);
    }


    // Builds {"path":"<path>","body":<body>} with the body bytes inserted as-is.
    private static byte[] wrapBody(String path, byte[] body) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        sb.append("{");
        sb.append("\"").append("path").append("\":").append("\"").append(path).append("\",");
        sb.append("\"").append("body").append("\"").append(":");
        String head = sb.toString();

        // The capacity is the body plus the header plus one byte for the closing brace. Header
        // chars equal header bytes only while the path is ASCII.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(body.length + head.length() + 1);
        bos.write(head.getBytes("utf-8"));
        bos.write(body);
        bos.write("}".getBytes("utf-8"));
        return bos.toByteArray();
    }

    private static byte[] gzip(byte[] input) throws IOException {
        // input.length / 8 is only a starting capacity, so the stream grows if the compressed data
        // is larger. Zero-length input gives a starting capacity of 0.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length / 8);
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        gos.write(input);
        gos.flush();
        // close writes the gzip trailer, so toByteArray must come after it, or the output would be
        // truncated.
        gos.close();
        return bos.toByteArray();
    }

    /**
     * The key must decode to 16, 24 or 32 bytes (32, 48 or 64 hex chars) and the IV to 16 bytes
     * (32 hex chars). PKCS5 padding rounds the output up to the next 16-byte block and adds a
     * whole block when the input is already aligned. So 100 bytes become 112 and 96 become 112.
     */
    private static byte[] encrypt(byte[] bytes, String key, String iv) {
        try {
            SecretKey secretKey = new SecretKeySpec(fromHex(key), "AES");
            AlgorithmParameterSpec iv_spec = new IvParameterSpec(fromHex(iv));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv_spec);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Accepts either letter case. For example, 'c' gives 12, 'F' gives 15 and '7' gives 7. Any
     * other char throws IllegalArgumentException.
     */
    public static int fromHex(final char hex) {
        if (hex >= 'a' && hex <= 'f') {
            return hex - 'a' + 10;
        } else if (hex >= 'A' && hex <= 'F') {
            return hex - 'A' + 10;
        } else if (hex >= '0' && hex <= '9') {
            return hex - '0';
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Null input returns null and odd length throws. Each pair becomes one byte with the high
     * nibble first. For example, "1aF0" gives 1<<4|10 = 26 and 15<<4|0 = 240, which is cast to the
     * byte -16.
     */
    public static byte[] fromHex(final String value) {
        byte[] result = null;
        if (value != null) {
            if (value.length() % 2 != 0) {
                throw new IllegalArgumentException();
            } else {
                result = new byte[value.length() / 2];
                for (int index = 0; index < result.length; index++) {
                    result[index] = (byte) (fromHex(value.charAt(index * 2)) << 4 |
                            fromHex(value.charAt(index * 2 + 1)));
                }
            }
        }

        return result;
    }

    public static String getDisplayDpi(Context ctx) {
        String ans = "unknown";

        try {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            float density = metrics.density;
            // Uses exact float matches against the standard density buckets. Any other value is
            // reported as is, so 2.625 gives "density:2.625" and 4.0 gives "density:4.0". An
            // exception leaves "unknown".
            ans = ((density == 0.75f) ? "ldpi" : ((density == 1.0f) ? "mdpi" : ((density == 1.5f) ? "hdpi"
                    : ((density == 2.0f) ? "xhdpi" : ((density == 3.0f) ? "xxhdpi" : "density:" + density)))));

        } catch (Exception e) {
        }

        return ans;
    }

    /**
     * Epoch milliseconds from PackageInfo, or 0 if the lookup fails.
     */
    public static long getFirstInstallTime(Context ctx) {
        long ans = 0L;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            ans = pi.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ans;
    }

    /**
     * A cached non-empty id is returned without a lookup. Otherwise the blocking client call runs,
     * which the library rejects on the main thread. Any Throwable, including a missing Play
     * services library, returns null, and a null result is retried on the next call.
     */
    public static String getGoogleAdId(Context ctx) {
        String ans = null;
        try {
            if (advertisingId != null && !advertisingId.isEmpty()) {
                ans = advertisingId;
            } else {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
                ans = advertisingId;
            }
        } catch (Throwable t) {
        }

        return ans;
    }

    /**
     * Returns null when nothing has been saved or the preferences cannot be read.
     */
    public static String getInstallReferrer(Context context) {
        String ans = null;
        try {
            SharedPreferences sharedPreferences = getReferrerPreferences(context);
            ans = sharedPreferences.getString("install_referrer", null);
        } catch (Throwable t) {
        }
        return ans;
    }

    /**
     * Null when the installer is unknown or the lookup throws.
     */
    public static String getInstaller(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return installer;
    }

    public static long getLastUpdateTime(Context ctx) {
        long ans = 0L;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            ans = pi.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ans;
    }

    /**
     * Empty string on exception. Otherwise it is whatever the telephony service reports.
     */
    public static String getNetworkOperatorName(Context context) {
        String name = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            name = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Returns a ConnectivityManager type constant such as TYPE_MOBILE (0) or TYPE_WIFI (1). It
     * returns -1 both when there is no active network and when the lookup throws.
     */
    public static int getNetworkType(Context ctx) {
        NetworkInfo activeNetwork = null;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        if (activeNetwork == null)
            return -1;

        return activeNetwork.getType();
    }

    /**
     * Empty string instead of an exception, so the request always carries a package name value.
     */
    public static String getPackageName(Context context) {
        String ans = "";
        try {
            ans = context.getPackageName();
        } catch (Exception e) {
        }

        return ans;
    }

    /**
     * Returns null on any Throwable from the provider, so a referrer failure never stops a
     * request.
     */
    public static String getReferrer(Context context) {
        String ans = null;
        try {
            ans = ReferrerProvider.getInstance().getReferrer(context);
        } catch (Throwable t) {
        }
        return ans;
    }

    /**
     * A null operator from the service is normalized to an empty string, the same as on exception.
     */
    public static String getSimOperator(Context context) {
        String operator = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = telephonyManager.getSimOperator();
            if (operator == null) {
                operator = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return operator;
    }

    /**
     * Returns -1 only for NameNotFoundException. Any other exception propagates to the caller.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pkg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same contract as the single-argument form, for any package name. For example, an uninstalled
     * package gives -1.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(packageName, 0);
            return pkg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Empty string on exception, but a package without a versionName still returns null.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pkg.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Passes the application context so the referrer listener does not hold an Activity.
     */
    public static void init(final Context context) {
        if (!initialized) {
            checkInstallReferrer(context.getApplicationContext());
            initialized = true;
        }
    }

    /**
     * A failure while checking connectivity counts as available, so a request is still attempted
     * rather than blocked by the check itself.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * A null map and each missing or empty key all report SERVER_ERROR through the main handler,
     * stopping at the first failing key in the order listed. Only when all nine values are present
     * is the work submitted to the executor, so this method returns without blocking.
     */
    public static void load(final Context context, final Map<String, String> params, final Callback cb) {
        if (params == null) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }
        final String pubId = params.get("pubid");
        final String channel = params.get("channel");
        final String url = params.get("url");
        final String app_id = params.get("app_id");
        final String ad_type = params.get("type");
        final String ad_id = params.get("ad_id");
        final String ad_size = params.get("ad_size");
        final String aesKey = params.get("key");
        final String aesIv = params.get("iv");

        if (TextUtils.isEmpty(pubId)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(channel)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(url)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(app_id)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(ad_type)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(ad_id)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(ad_size)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(aesKey)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(aesIv)) {
            postError(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }

        // The future from submit is not kept, so the task cannot be cancelled from here.
        executor.submit(new AdLoadTask(context, pubId, channel, url, app_id, ad_type, ad_id, ad_size, aesKey, aesIv, cb));
    }

    /**
     * A null referrer writes nothing. Both timestamps are stored multiplied by 1000, and apply
     * commits to disk asynchronously.
     */
    public static void saveInstallReferrerInfo(Context context, ReferrerInfo referrer) {
        if (referrer != null)
            getReferrerPreferences(context).edit()
                    .putString("install_referrer", referrer.getInstallReferrer())
                    .putLong("referrer_click_timestamp_seconds", referrer.getReferrerClickTimestampSeconds() * 1000L)
                    .putLong("install_begin_timestamp_seconds", referrer.getInstallBeginTimestampSeconds() * 1000L)
                    .apply();
    }

    /**
     * Reads to end of stream into memory without closing the input.
     */
    public static byte[] toBytes(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        copy(is, os);
        return os.toByteArray();
    }

    /**
     * Fields stay null when their keys are missing, and a null object leaves every field
     * unchanged.
     */
    public static class AdResponse {
        private String status;
        private String msg;
        private String version;
        private Ad data;

        public Ad getData() {
            return data;
        }

        public String getMsg() {
            return msg;
        }

        public String getStatus() {
            return status;
        }

        public String getVersion() {
            return version;
        }

        public void fromJson(JSONObject obj) {
            if (obj == null) {
                return;
            }

            // optString with a null fallback keeps absent keys as null rather than the text "null"
            // or an empty string.
            status = obj.optString("status", null);
            msg = obj.optString("msg", null);
            version = obj.optString("version", null);

            // If "data" is present but not an object, optJSONObject gives null, and the new Ad
            // keeps its defaults.
            if (obj.has("data")) {
                data = new Ad();
                data.fromJson(obj.optJSONObject("data"));
            }
        }

        /**
         * Null fields are skipped, so toJson after fromJson returns only the keys that were read
         * in. Put exceptions are swallowed.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {

                if (status != null)
                    jsonObject.put("status", status);

                if (msg != null)
                    jsonObject.put("msg", msg);

                if (version != null)
                    jsonObject.put("version", version);

                if (data != null)
                    jsonObject.put("data", data.toJson());

            } catch (Exception e) {
            }

            return jsonObject;
        }
    }

    /**
     * Holds one ad's url, data, impression url and timeout. The timeout defaults to 0 when absent.
     */
    public static class Ad {
        private String url;
        private String data;
        private long timeout;
        private String impressionUrl;

        public String getData() {
            return data;
        }

        public String getImpression_url() {
            return impressionUrl;
        }

        public long getTimeout() {
            return timeout;
        }

        public String getUrl() {
            return url;
        }

        public void fromJson(JSONObject obj) {
            if (obj == null) {
                return;
            }
            url = obj.optString("url", null);
            data = obj.optString("data", null);
            timeout = obj.optLong("timeout", 0L);
            impressionUrl = obj.optString("impression_url", null);
        }

        /**
         * Timeout is always written, even when 0, while the string fields are written only when
         * non-null.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (url != null)
                    jsonObject.put("url", url);

                if (data != null)
                    jsonObject.put("data", data);

                jsonObject.put("timeout", timeout);

                if (impressionUrl != null)
                    jsonObject.put("impression_url", impressionUrl);

            } catch (Exception e) {
            }

            return jsonObject;
        }
    }

    /**
     * Flat holder whose setters are each called once by requestAd before toJson. The JSON key
     * names come from toJson, not from the field names.
     */
    public static class AdRequest {
        private String pubId;
        private String channel;
        private String pkgName;
        private int versionCode;
        private String versionName;
        private int sdkVercode;
        private String sdkVername;
        private long firstInstall;
        private long lastUpdate;
        private String referrer;
        private int system;
        private String installReferrer;
        private String gaid;
        private String serial;
        private String os;
        private String osVer;
        private int osSdk;
        private String brand;
        private String model;
        private String dpi;
        private String language;
        private String timezone;
        private String installer;
        private int gpVersion;
        private int gmsVersion;
        private int fb;
        private int netType;
        private String operator;
        private String operatorName;

        private String adAppId;
        private String adType;
        private String adId;
        private String adSize;


        /**
         * Calling put with a null value removes the key in org.json, so null fields such as a
         * missing gaid or referrer are left out of the JSON. Exceptions are swallowed and the
         * object built so far is returned.
         */
        JSONObject toJson() {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("pubid", pubId);
                jsonObject.put("channel", channel);
                jsonObject.put("pkgname", pkgName);
                jsonObject.put("vercode", versionCode);
                jsonObject.put("vername", versionName);
                jsonObject.put("sdk_vercode", sdkVercode);
                jsonObject.put("sdk_vername", sdkVername);
                jsonObject.put("first_install", firstInstall);
                jsonObject.put("last_update", lastUpdate);
                jsonObject.put("referrer", referrer);
                jsonObject.put("system", system);
                jsonObject.put("install_referrer", installReferrer);
                jsonObject.put("gaid", gaid);
                jsonObject.put("se", serial);
                jsonObject.put("os", os);
                jsonObject.put("os_ver", osVer);
                jsonObject.put("os_sdk", osSdk);
                jsonObject.put("brand", brand);
                jsonObject.put("model", model);
                jsonObject.put("dpi", dpi);
                jsonObject.put("lang", language);
                jsonObject.put("timezone", timezone);
                jsonObject.put("installer", installer);
                jsonObject.put("gp", gpVersion);
                jsonObject.put("gms", gmsVersion);
                jsonObject.put("fb", fb);
                jsonObject.put("net_type", netType);
                jsonObject.put("operator", operator);
                jsonObject.put("operator_name", operatorName);

                jsonObject.put("ad_app_id", adAppId);
                jsonObject.put("ad_type", adType);
                jsonObject.put("ad_id", adId);
                jsonObject.put("ad_size", adSize);

            } catch (Exception e) {
            }

            return jsonObject;
        }

        public void setAd_app_id(String adAppId) {
            this.adAppId = adAppId;
        }

        public void setAd_id(String adId) {
            this.adId = adId;
        }

        public void setAd_size(String adSize) {
            this.adSize = adSize;
        }

        public void setAd_type(String adType) {
            this.adType = adType;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setDpi(String dpi) {
            this.dpi = dpi;
        }

        public void setFb(int fb) {
            this.fb = fb;
        }

        public void setFirst_install(long firstInstall) {
            this.firstInstall = firstInstall;
        }

        public void setGaid(String gaid) {
            this.gaid = gaid;
        }

        public void setGms(int gmsVersion) {
            this.gmsVersion = gmsVersion;
        }

        public void setGp(int gpVersion) {
            this.gpVersion = gpVersion;
        }

        public void setInstall_referrer(String installReferrer) {
            this.installReferrer = installReferrer;
        }

        public void setInstaller(String installer) {
            this.installer = installer;
        }

        public void setLang(String language) {
            this.language = language;
        }

        public void setLast_update(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setNet_type(int netType) {
            this.netType = netType;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public void setOperator_name(String operatorName) {
            this.operatorName = operatorName;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setOs_sdk(int osSdk) {
            this.osSdk = osSdk;
        }

        public void setOs_ver(String osVer) {
            this.osVer = osVer;
        }

        public void setPkgname(String pkgName) {
            this.pkgName = pkgName;
        }

        public void setPubid(String pubId) {
            this.pubId = pubId;
        }

        public void setReferrer(String referrer) {
            this.referrer = referrer;
        }

        public void setSdk_vercode(int sdkVercode) {
            this.sdkVercode = sdkVercode;
        }

        public void setSdk_vername(String sdkVername) {
            this.sdkVername = sdkVername;
        }

        public void setSe(String serial) {
            this.serial = serial;
        }

        public void setSystem(int system) {
            this.system = system;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setVercode(int versionCode) {
            this.versionCode = versionCode;
        }

        public void setVername(String versionName) {
            this.versionName = versionName;
        }
    }

}
