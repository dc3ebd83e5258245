/*
 * Hosts one WebView that loads the launch intent's uri or the saved base URL and exposes the
 * JsLoveApp bridge to the page. The page's calls reach JsLoveAppListener, which stores callback
 * ids in this activity's fields and starts jobs here; the jobs finish in onActivityResult,
 * onRequestPermissionsResult, receivers, observers or library callbacks, which read the stored ids
 * and answer through evaluateAnswer. Because each answer reads its field at answer time, a
 * callback id must be stored before its job starts, and a second request of the same kind replaces
 * the first one's id. Billing, in-app review and push permission work goes to helpers built in
 * onCreate.
 */
package ru.quavinia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.Insets;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.EdgeToEdgeHelper;
import ru.quavinia.android.utils.LocationLiveData;
import ru.quavinia.android.utils.PermissionUtils;
import ru.quavinia.android.utils.SMSAutoHelper;
import ru.quavinia.android.vo.GpsStatus;
import ru.quavinia.android.vo.UrlPattern;

/**
 * The WebView shell. The page calls JsLoveApp (handled by JsLoveAppListener); every answer is
 * evaluated in the page as window.onLoveAppAnswer(kind, callbackId, payload), kind being "result",
 * "error", "requestError" or "event".
 */
public class AppWebActivity extends FragmentActivity implements EdgeToEdgeHelper.InsetsChangeListener, SMSAutoHelper.SMSListener {

    /**
     * Each result returns with its request code to onActivityResult or onRequestPermissionsResult,
     * so every code below must stay distinct.
     */
    private static final String TAG = "AppWebActivity";
    static final int REQUEST_LOCATION_SETTINGS = 3;
    static final int REQUEST_LOCATION_PERMISSION = 5;
    public static final int REQUEST_LOCATION_RESOLUTION = 9;
    static final int REQUEST_FILE_PERMISSION = 10;
    static final int REQUEST_APP_SETTINGS = 11;
    static final int REQUEST_PUSH_PERMISSION = 12;
    static final int REQUEST_PUSH_SETTINGS = 13;
    static final int REQUEST_SMS_CONSENT = 14;
    static final int REQUEST_SIGN_IN = 15;
    static final int REQUEST_CAMERA = 16;
    static final int REQUEST_FILE_CHOOSER = 17;
    /**
     * The external files collection, holding images, video and other media in one table; sendMedia
     * and sendThumbnail build item uris from it.
     */
    private static final Uri MEDIA_URI = MediaStore.Files.getContentUri("external");
    /**
     * Order matters: sendMedia reads these columns by index, 0 for the id through 4 for the date
     * added.
     */
    private static final String[] MEDIA_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED};

    Context appContext;
    Activity hostActivity;
    PayInfoController payInfoController;
    EdgeToEdgeHelper edgeToEdgeHelper;
    InAppReviewHelper inappReviewHelper;
    PushPermissionHelper pushPermissionHelper;
    SMSAutoHelper.SMSListener smsListener = this;
    Map<Integer, RandomAccessFile> openFiles = new HashMap<>();
    /**
     * Filled by sendMedia with the mime type of every item it sends, keyed by the id as a string;
     * nothing here removes entries.
     */
    Map<String, String> mediaMimeTypes = new HashMap<>();
    /**
     * Callback ids waiting for notification data; while null, sendNotificationData sends nothing.
     */
    ArrayList notificationCallbacks;
    JsLoveApp.Credentials credentials;
    /**
     * Consumed by the next onPageFinished, which resets it, so only one finished page drops the
     * back history.
     */
    boolean clearHistoryPending;
    boolean isBiometricOnLogin;
    /**
     * Read once by the next onShowFileChooser, which resets it, so only one file input opens the
     * camera.
     */
    boolean useCameraIntent;
    /**
     * Volatile because the SMS receiver and onActivityResult read it on the main thread while it
     * may be written on another thread.
     */
    volatile boolean smsListenerActive;
    String biometricSetupCallbackId;
    String directoryPath;
    String permissionCallbackId;
    String filePermissionMode;
    String filePermissionCallbackId;
    String startUrl;
    String oauthSocial;
    String saveCredsCallbackId;
    String keychainCallbackId;
    String loginsCallbackId;
    String smsCallbackId;
    /**
     * Public because PayInfoController reads these three ids when its answers arrive.
     */
    public String skusCallbackId;
    public String purchaseCallbackId;
    public String consumeCallbackId;

    private WebView webView;
    private AppPreferences preferences;
    /**
     * Not final because setFileIndexCounter can swap the whole counter.
     */
    private AtomicInteger fileIndexCounter = new AtomicInteger(0);
    private List<UrlPattern> urlPatterns;
    /**
     * Requests waiting for a permission or settings result; each list is answered as a whole and
     * then cleared, so several page calls share one result.
     */
    private final List<String> locationCallbacks = new ArrayList<>();
    private final List<String> locationRetryCallbacks = new ArrayList<>();
    /**
     * At most one observer per event name; registerMediaObserver drops the old one before adding
     * the new.
     */
    private final Map<String, ContentObserver> mediaObservers = new HashMap<>();
    private String signInCallbackId;
    private String cameraCallbackId;
    private String pushCallbackId;
    private String locationCallbackId;
    private JsLoveApp.LocationTimeout locationTimeout;
    private BroadcastReceiver smsReceiver;
    private ValueCallback<Uri[]> filePathCallback;
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        hostActivity = this;
        // AppPreferences was initialised by App.onCreate, which runs before any activity.
        preferences = AppPreferences.getInstance();
        // Read once here; setUrlPatterns replaces the list that shouldOverrideUrlLoading walks.
        urlPatterns = preferences.getUrlPatterns();
        edgeToEdgeHelper = new EdgeToEdgeHelper(this);
        payInfoController = new PayInfoController(this);
        // Once setup succeeds, the controller loads owned purchases without any page request.
        payInfoController.startConnection();
        inappReviewHelper = new InAppReviewHelper(this);
        pushPermissionHelper = new PushPermissionHelper(this);
        webView = new WebView(this);
        // JavaScript must be on for the page to call the JsLoveApp bridge at all; DOM storage lets
        // the page keep local data.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppChromeClient());
        // The page reaches the bridge as window.JsLoveApp; bridge methods run on a WebView thread
        // rather than the main thread, which is why answers go through runOnUiThread.
        webView.addJavascriptInterface(new JsLoveApp(new JsLoveAppListener(this)), "JsLoveApp");
        setContentView(webView);
        Uri uri = getIntent().getData();
        // A launch with a uri, such as a shortcut, opens that page instead of the base URL.
        loadWebView(this, uri != null ? uri.toString() : getBaseUrl());
        // Notification extras in the launch intent are offered to the page the same way as in
        // onNewIntent.
        sendNotificationData(getIntent());
    }

    /** A tapped notification or a shortcut: its uri loads, and a message's data goes to the page. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        if (intent.getData() != null) {
            // Without data the current page stays, and only the notification extras are passed on.
            loadWebView(this, intent.getData().toString());
        }
        sendNotificationData(intent);
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after registerSmsReceiver; unregistering one that was never
        // registered would throw.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }

    private void sendNotificationData(Intent intent) {
        // Only intents carrying a message_id extra count as notification taps; every other intent
        // is ignored.
        if (notificationCallbacks == null || intent.getExtras() == null || !intent.hasExtra("message_id")) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // Every extra is copied as is, so the page receives all of the intent's extras, message_id
        // included.
        for (String key : intent.getExtras().keySet()) {
            data.put(key, intent.getExtras().get(key));
        }
        // Each waiting callback gets the same map, and the list is kept for later taps.
        for (Object callbackId : notificationCallbacks) {
            sendResultMap(this, (String) callbackId, data);
        }
    }

    public String getBaseUrl() {
        return preferences.getBaseUrl();
    }

    String getManufacturer() {
        return Build.MANUFACTURER;
    }

    // ----------
    // Answers to the page:
    // ----------

    public static Map<String, Object> map(Object... keysAndValues) {
        // Arguments come as key, value pairs: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException at the last key, a non-String key throws
        // ClassCastException, and a repeated key keeps its last value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void evaluateAnswer(AppWebActivity activity, String kind, String callbackId, Object payload) {
        // kind and callbackId are quoted as JavaScript strings, while payload is inserted as it
        // prints, so callers must pass a JSONObject or an already quoted string.
        String script = "window.onLoveAppAnswer(" + JSONObject.quote(kind) + ", " + JSONObject.quote(callbackId) + ", " + payload + ")";
        // evaluateJavascript must run on the WebView's thread, and answers come from bridge,
        // billing, disk and library threads, so the script is posted to the main thread.
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(script, null));
    }

    public static void sendResultMap(AppWebActivity activity, String callbackId, Map map) {
        // new JSONObject(map) turns nested maps and lists, such as sendMedia's item list, into
        // JSON objects and arrays.
        evaluateAnswer(activity, "result", callbackId, new JSONObject(map));
    }

    public static void dispatchErrorAsync(AppWebActivity activity, String callbackId, Map map) {
        evaluateAnswer(activity, "error", callbackId, new JSONObject(map));
    }

    static void dispatchRequestErrorAsync(AppWebActivity activity, String callbackId, Map map) {
        evaluateAnswer(activity, "requestError", callbackId, new JSONObject(map));
    }

    static void dispatchEventObject(AppWebActivity activity, String callbackId, String eventObject) {
        // The event object is sent as a quoted string, so the page receives text to parse rather
        // than an object.
        evaluateAnswer(activity, "event", callbackId, JSONObject.quote(eventObject));
    }

    static void sendSimpleResult(AppWebActivity activity, String callbackId) {
        sendResultMap(activity, callbackId, map("status", "success"));
    }

    static void sendPermissionResult(AppWebActivity activity, String callbackId, boolean granted) {
        sendResultMap(activity, callbackId, map("granted", granted));
    }

    static void sendDeviceUid(AppWebActivity activity, String callbackId, String deviceUid) {
        sendResultMap(activity, callbackId, map("uid", deviceUid));
    }

    static void sendOtpHash(AppWebActivity activity, String callbackId, String otpHash) {
        sendResultMap(activity, callbackId, map("hash", otpHash));
    }

    static void responseToken(AppWebActivity activity, String token, String callbackId) {
        sendResultMap(activity, callbackId, map("token", token));
    }

    static void sendInitSettings(AppWebActivity activity, String callbackId) {
        try {
            // versionName of this app's own package, which always exists, so the exception is
            // rethrown unchecked.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            sendResultMap(activity, callbackId, map("version", version, "baseUrl", activity.getBaseUrl(),
                    "biometricEnabled", activity.preferences.isBiometricEnabled(),
                    "locationPermissionRequested", activity.preferences.isLocationPermissionRequested()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> insetsMap(Insets insets) {
        return map("top", insets.top, "bottom", insets.bottom, "left", insets.left, "right", insets.right);
    }

    static void sendResultInsets(AppWebActivity activity, String callbackId, Insets insets) {
        sendResultMap(activity, callbackId, insetsMap(insets));
    }

    static void sendZeroInsets(AppWebActivity activity, String callbackId) {
        // Insets.NONE sends zero for all four sides.
        sendResultInsets(activity, callbackId, Insets.NONE);
    }

    @Override
    public void onSystemBarsChanged(Insets insets) {
        // Events put the event name where a callback id would go.
        evaluateAnswer(this, "event", "systemBarsChanged", new JSONObject(insetsMap(insets)));
    }

    @Override
    public void onImeChanged(Insets insets, int width, int height, boolean imeVisible) {
        // Only the size and visibility are sent; the insets argument is not part of this event.
        evaluateAnswer(this, "event", "imeChanged", new JSONObject(map("width", width, "height", height, "visible", imeVisible)));
    }

    // ----------
    // State that JsLoveAppListener reads and sets:
    // ----------

    static WebView getWebView(AppWebActivity activity) {
        return activity.webView;
    }

    static AppPreferences getPreferences(AppWebActivity activity) {
        return activity.preferences;
    }

    static AtomicInteger getFileIndexCounter(AppWebActivity activity) {
        return activity.fileIndexCounter;
    }

    static void setFileIndexCounter(AppWebActivity activity, AtomicInteger fileIndexCounter) {
        activity.fileIndexCounter = fileIndexCounter;
    }

    static List<UrlPattern> getUrlPatterns(AppWebActivity activity) {
        return activity.urlPatterns;
    }

    static void setUrlPatterns(AppWebActivity activity, List urlPatterns) {
        activity.urlPatterns = urlPatterns;
    }

    static List<String> getLocationCallbacks(AppWebActivity activity) {
        // These return the live lists, so ids the caller adds are answered and cleared by the
        // matching permission or settings result.
        return activity.locationCallbacks;
    }

    static List<String> getLocationRetryCallbacks(AppWebActivity activity) {
        return activity.locationRetryCallbacks;
    }

    static String getSignInCallbackId(AppWebActivity activity) {
        return activity.signInCallbackId;
    }

    static void setSignInCallbackId(AppWebActivity activity, String callbackId) {
        activity.signInCallbackId = callbackId;
    }

    static void setCameraCallback(AppWebActivity activity, String callbackId) {
        activity.cameraCallbackId = callbackId;
    }

    static void setSkusCallbackId(AppWebActivity activity, String callbackId) {
        // PayInfoController reads the billing ids when its asynchronous answers arrive, so each
        // must be set before the billing call it belongs to.
        activity.skusCallbackId = callbackId;
    }

    static void setPurchaseCallbackId(AppWebActivity activity, String callbackId) {
        activity.purchaseCallbackId = callbackId;
    }

    static void setConsumeCallbackId(AppWebActivity activity, String callbackId) {
        activity.consumeCallbackId = callbackId;
    }

    // ----------
    // The page shell:
    // ----------

    static void loadWebView(AppWebActivity activity, String url) {
        activity.webView.loadUrl(url);
    }

    static void openTab(AppWebActivity activity, Uri uri, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task instead of on top of this one.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    static void restartApp(AppWebActivity activity) {
        // NEW_TASK with CLEAR_TASK empties the current task before the new instance starts, and
        // finish closes this one, so the app restarts through onCreate with a fresh WebView.
        activity.startActivity(new Intent(activity, AppWebActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /** The page's shortcuts ({id, title, url}) become launcher shortcuts that open url here. */
    static void createShortcuts(AppWebActivity activity, ArrayList shortcuts) {
        List<ShortcutInfoCompat> shortcutInfos = new ArrayList<>();
        for (Object item : shortcuts) {
            // Each item must be a JSONObject or the cast throws; a missing field becomes an empty
            // string through optString.
            JSONObject shortcut = (JSONObject) item;
            // The explicit intent targets this activity with the url as data, so tapping the
            // shortcut loads that url through onCreate or onNewIntent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.optString("url")), activity, AppWebActivity.class);
            shortcutInfos.add(new ShortcutInfoCompat.Builder(activity, shortcut.optString("id"))
                    .setShortLabel(shortcut.optString("title")).setIntent(intent).build());
        }
        // setDynamicShortcuts replaces every earlier dynamic shortcut with this list, so an empty
        // list removes them all.
        ShortcutManagerCompat.setDynamicShortcuts(activity, shortcutInfos);
    }

    /** Enables the launcher alias ".icon.NAME" and disables the others; an unknown name changes nothing. */
    void selectAppIcon(String name) {
        PackageManager packageManager = getPackageManager();
        // Example: name "dark" selects the alias named by the package name followed by
        // ".icon.dark".
        String selected = getPackageName() + ".icon." + name;
        try {
            // Throws NameNotFoundException when no such alias exists, which reaches the catch
            // before any alias is changed.
            packageManager.getActivityInfo(new ComponentName(this, selected), PackageManager.MATCH_DISABLED_COMPONENTS);
            ActivityInfo[] activities = packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities;
            for (ActivityInfo alias : activities) {
                // Only activity-aliases have a targetActivity, so real activities keep their
                // state.
                if (alias.targetActivity != null) {
                    // DONT_KILL_APP keeps the running app alive while the launcher entry changes.
                    packageManager.setComponentEnabledSetting(new ComponentName(this, alias.name), alias.name.equals(selected)
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No app icon " + name);
        }
    }

    private class AppWebViewClient extends WebViewClient {

        /** The saved script runs in each loaded page; the cookies for the base URL are kept. */
        @Override
        public void onPageFinished(WebView view, String url) {
            // The stored value is loaded as a URL into every finished page; null means nothing is
            // saved.
            String appEventListener = preferences.getAppEventListener();
            if (appEventListener != null) {
                view.loadUrl(appEventListener);
            }
            // Reset before clearHistory so the history is dropped once, when the pending page
            // finishes loading.
            if (clearHistoryPending) {
                clearHistoryPending = false;
                view.clearHistory();
            }
            // Cookies for the base URL are stored after each page, whatever page just loaded; null
            // means there are none.
            String cookies = CookieManager.getInstance().getCookie(getBaseUrl());
            if (cookies != null) {
                preferences.setCookies(cookies);
            }
        }

        /** The first pattern that matches, in priority order, decides; no match stays here. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Patterns are Java regular expressions that must match the whole URL through
            // String.matches. Example: with [.*\.pdf external, .* internal], a pdf link opens
            // outside and returns true, and any other link returns false and loads here.
            for (UrlPattern pattern : urlPatterns) {
                if (request.getUrl().toString().matches(pattern.getPattern())) {
                    if (pattern.isExternal()) {
                        openTab(AppWebActivity.this, request.getUrl(), false);
                    }
                    // True cancels the WebView's own load; false lets it load in place.
                    return pattern.isExternal();
                }
            }
            return false;
        }
    }

    /** After showCameraChooser the page's file input gets a photo from the camera instead. */
    private class AppChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Answered later by onCameraResult or by the REQUEST_FILE_CHOOSER branch of
            // onActivityResult.
            filePathCallback = callback;
            if (useCameraIntent) {
                useCameraIntent = false;
                // The photo file sits in a camera folder of the cache, named by the current time
                // in milliseconds; mkdirs creates the folder on first use.
                File photo = new File(getCacheDir(), "camera/" + System.currentTimeMillis() + ".jpg");
                photo.getParentFile().mkdirs();
                // The authority must match the FileProvider declared for this package; the granted
                // write permission lets the camera app fill the file through this uri.
                cameraUri = FileProvider.getUriForFile(AppWebActivity.this, getPackageName() + ".fileprovider", photo);
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA);
            } else {
                startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
            }
            // Returning true tells the WebView that this activity will answer the callback.
            return true;
        }
    }

    private void onCameraResult(int resultCode) {
        // On cancel the callback gets null, leaving the page's input empty, and cameraCallbackId
        // gets a Camera cancelled error.
        Uri[] photo = resultCode == RESULT_OK ? new Uri[]{cameraUri} : null;
        filePathCallback.onReceiveValue(photo);
        if (photo != null) {
            sendResultMap(this, cameraCallbackId, map("uri", cameraUri.toString()));
        } else {
            dispatchErrorAsync(this, cameraCallbackId, map("error", "Camera cancelled"));
        }
    }

    // ----------
    // Files and media:
    // ----------

    private static String[] filePermissions(String mode) {
        // Below Android 13 one storage permission covers all media; from 13 on the mode picks
        // images, video, or both for any other mode, null included.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        if ("image".equals(mode)) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        if ("video".equals(mode)) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    }

    private boolean isFilePermissionGranted(String mode) {
        for (String permission : filePermissions(mode)) {
            // Every permission of the mode must be granted; one missing gives false.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static void checkFileSystemPermission(AppWebActivity activity, String callbackId, String mode) {
        sendPermissionResult(activity, callbackId, activity.isFilePermissionGranted(mode));
    }

    static void requestFilePermissions(AppWebActivity activity, String mode) {
        // A true return is answered here as granted; otherwise the REQUEST_FILE_PERMISSION branch
        // of onRequestPermissionsResult answers permissionCallbackId.
        if (PermissionUtils.requestPermissionsIfNeeded(activity, REQUEST_FILE_PERMISSION, filePermissions(mode))) {
            sendPermissionResult(activity, activity.permissionCallbackId, true);
        }
    }

    static void openAppSettings(AppWebActivity activity) {
        // The user may change permissions there; the REQUEST_APP_SETTINGS result re-checks
        // filePermissionMode and answers filePermissionCallbackId, a field apart from
        // permissionCallbackId.
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_APP_SETTINGS);
    }

    void readDirectory(String callbackId, String path) {
        // listFiles returns null when the path is not a directory or cannot be read, and both
        // cases are reported as not found.
        File[] files = new File(path).listFiles();
        if (files == null) {
            dispatchErrorAsync(this, callbackId, map("error", "Directory '" + path + "' not found!"));
            return;
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (File file : files) {
            // size is the file length in bytes as File.length gives it.
            entries.add(map("name", file.getName(), "path", file.getAbsolutePath(), "size", file.length(), "isDirectory", file.isDirectory()));
        }
        sendResultMap(this, callbackId, map("files", entries));
    }

    /** Items of mimeType ("image/*" or an exact type), newest first unless order is "asc", after the page's cursor. */
    void queryMediaFiles(String callbackId, String mimeType, int limit, JSONObject cursor, String order) {
        // Any order but "asc", null included, sorts newest first.
        boolean ascending = "asc".equalsIgnoreCase(order);
        String selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE ?";
        List<String> args = new ArrayList<>(List.of(mimeType.replace('*', '%')));
        // The cursor is the {id, date} of the last item of the previous answer. Descending with
        // date 500 and id 42, the next page takes rows added before 500, or added at 500 with an
        // id below 42, so items sharing a date are neither repeated nor skipped.
        if (cursor != null) {
            String after = ascending ? ">" : "<";
            selection += " AND (date_added " + after + " ? OR (date_added = ? AND _id " + after + " ?))";
            Collections.addAll(args, cursor.optString("date"), cursor.optString("date"), cursor.optString("id"));
        }
        // Sorting by _id after date_added gives the fixed order that the cursor condition relies
        // on.
        String direction = ascending ? " ASC" : " DESC";
        sendMedia(callbackId, selection, args.toArray(new String[0]), "date_added" + direction + ", _id" + direction, limit);
    }

    void queryMediaFilesByIds(String callbackId, List<String> ids) {
        // One placeholder per id: three ids give _id IN (?,?,?).
        String selection = MediaStore.MediaColumns._ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        // No sort order is given, and the limit equals the number of ids so every match is sent.
        sendMedia(callbackId, selection, ids.toArray(new String[0]), null, ids.size());
    }

    private void sendMedia(String callbackId, String selection, String[] args, String sortOrder, int limit) {
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> next = null;
        try (Cursor cursor = getContentResolver().query(MEDIA_URI, MEDIA_COLUMNS, selection, args, sortOrder)) {
            // Reading stops at limit rows even when the query returned more; a null cursor from
            // the resolver gives an empty answer.
            while (cursor != null && items.size() < limit && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                mediaMimeTypes.put(String.valueOf(id), cursor.getString(2));
                items.add(map("id", id, "uri", ContentUris.withAppendedId(MEDIA_URI, id).toString(), "name", cursor.getString(1),
                        "mimeType", cursor.getString(2), "size", cursor.getLong(3), "date", cursor.getLong(4)));
                // Overwritten for each row, so it ends as the last item sent, which the page
                // passes back as its next cursor; with no rows it stays null.
                next = map("id", id, "date", cursor.getLong(4));
            }
        }
        sendResultMap(this, callbackId, map("items", items, "cursor", next));
    }

    void sendThumbnail(String callbackId, long mediaId, int width, int height) {
        try {
            // ContentResolver.loadThumbnail exists from Android 10 on.
            Bitmap thumbnail = getContentResolver().loadThumbnail(ContentUris.withAppendedId(MEDIA_URI, mediaId), new Size(width, height), null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 80, then Base64 without line breaks so the data URL is one string.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
            sendResultMap(this, callbackId, map("id", mediaId, "thumbnail", dataUrl));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text null.
            dispatchErrorAsync(this, callbackId, map("error", String.valueOf(e.getMessage())));
        }
    }

    void registerMediaObserver(String callbackId, String eventName, JsLoveAppListener.MediaChangeObserver observer) {
        observer.eventName = eventName;
        // The null callbackId makes the removal silent; re-registering a name replaces its
        // observer so one change is not reported twice.
        unregisterMediaObserver(null, eventName);
        mediaObservers.put(eventName, observer);
        // Watches the whole MediaStore authority with descendants, so a change to any media item
        // notifies the observer.
        getContentResolver().registerContentObserver(Uri.parse("content://" + MediaStore.AUTHORITY), true, observer);
        sendSimpleResult(this, callbackId);
    }

    void unregisterMediaObserver(String callbackId, String eventName) {
        ContentObserver observer = mediaObservers.remove(eventName);
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        // A null callbackId, as from registerMediaObserver, sends no answer.
        if (callbackId != null) {
            sendSimpleResult(this, callbackId);
        }
    }

    // ----------
    // Location:
    // ----------

    void sendLocationResponse(String callbackId, Location location, boolean permissionGranted, boolean shouldShowRequestPermission, boolean settingsEnabled) {
        Map<String, Object> response = map("permissionGranted", permissionGranted,
                "shouldShowRequestPermission", shouldShowRequestPermission, "settingsEnabled", settingsEnabled);
        // Coordinates, accuracy and time are added only when a location was found; the three flags
        // are always sent.
        if (location != null) {
            response.putAll(map("latitude", location.getLatitude(), "longitude", location.getLongitude(),
                    "accuracy", location.getAccuracy(), "time", location.getTime()));
        }
        sendResultMap(this, callbackId, response);
    }

    void requestLocation(String callbackId, JsLoveApp.LocationTimeout timeout) {
        // Kept so a REQUEST_LOCATION_RESOLUTION result can run the same request again.
        locationCallbackId = callbackId;
        locationTimeout = timeout;
        LocationLiveData liveData = new LocationLiveData(this, appContext, 1000, timeout);
        // LiveData.observe must be called on the main thread, and with this activity as owner the
        // observation ends when the activity is destroyed.
        runOnUiThread(() -> liveData.observe(this, new LocationObserver(liveData, callbackId)));
    }

    /** Answers the first value of a LocationLiveData, then stops observing it. */
    private class LocationObserver implements Observer<Pair<GpsStatus, Location>> {
        private final LocationLiveData liveData;
        private final String callbackId;

        LocationObserver(LocationLiveData liveData, String callbackId) {
            this.liveData = liveData;
            this.callbackId = callbackId;
        }

        @Override
        public void onChanged(Pair<GpsStatus, Location> value) {
            // Removed before answering, so each request answers once even if the live data emits
            // again.
            liveData.removeObserver(this);
            // Both statuses are answered with permissionGranted true and settingsEnabled true only
            // for ENABLED; every other status becomes an error named after it, for example ERROR.
            if (value.first == GpsStatus.ENABLED || value.first == GpsStatus.DISABLED) {
                sendLocationResponse(callbackId, value.second, true, false, value.first == GpsStatus.ENABLED);
            } else {
                dispatchErrorAsync(AppWebActivity.this, callbackId, map("error", value.first.name()));
            }
        }
    }

    private boolean isLocationPermissionGranted() {
        // Either fine or coarse permission counts as granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // ----------
    // Push:
    // ----------

    void requestPushPermission(String callbackId) {
        // A failed token request answers with a null token rather than an error.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> responseToken(this, task.isSuccessful() ? task.getResult() : null, callbackId));
    }

    static void requestPostNotificationsPermission(AppWebActivity activity, String callbackId) {
        activity.pushCallbackId = callbackId;
        // When requestPermissionsIfNeeded returns true the token is fetched at once; otherwise the
        // REQUEST_PUSH_PERMISSION result fetches it or answers a null token.
        if (PermissionUtils.requestPermissionsIfNeeded(activity, REQUEST_PUSH_PERMISSION, Manifest.permission.POST_NOTIFICATIONS)) {
            activity.requestPushPermission(callbackId);
        }
    }

    static void requestPushSettings(AppWebActivity activity, String callbackId) {
        activity.pushCallbackId = callbackId;
        // After the user returns, the REQUEST_PUSH_SETTINGS result answers whether notifications
        // are enabled.
        activity.startActivityForResult(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()), REQUEST_PUSH_SETTINGS);
    }

    /** onPushResetPermission: the FCM token is deleted, so the next request gets a new one. */
    static class PushPermissionHelper {
        private final AppWebActivity activity;

        PushPermissionHelper(AppWebActivity activity) {
            this.activity = activity;
        }

        void resetPermission(String callbackId) {
            // deleteToken drops the current FCM token; the page gets only success or error, no
            // token.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> sendResultMap(activity, callbackId,
                    map("status", task.isSuccessful() ? "success" : "error")));
        }
    }

    /** onInAppReview: Play's review flow on the activity; a failure is only logged. */
    static class InAppReviewHelper {
        private final Activity activity;

        InAppReviewHelper(Activity activity) {
            this.activity = activity;
        }

        void requestReview() {
            ReviewManager reviewManager = ReviewManagerFactory.create(activity);
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The review flow's own outcome is not checked, since Play does not report
                    // whether a review was left.
                    reviewManager.launchReviewFlow(activity, task.getResult());
                } else {
                    Log.w(TAG, "In-app review unavailable", task.getException());
                }
            });
        }
    }

    // ----------
    // SMS codes, biometric login and sign-in:
    // ----------

    static void registerSmsReceiver(AppWebActivity activity) {
        // Registered once per activity; later calls keep the existing receiver, which onDestroy
        // unregisters.
        if (activity.smsReceiver == null) {
            activity.smsReceiver = activity.new SmsReceiver();
            // Only a sender holding SmsRetriever.SEND_PERMISSION can deliver, and the receiver is
            // exported because the broadcast comes from Play services.
            ContextCompat.registerReceiver(activity, activity.smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    /** Play services' SMS_RETRIEVED broadcast: the message, or the consent screen that gives it. */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            // Broadcasts are ignored while no SMS request is active or when no status is attached.
            if (!smsListenerActive || status == null) {
                return;
            }
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                // A consent intent means the user must approve sharing the message, whose text
                // then arrives under REQUEST_SMS_CONSENT; without one, the message is already in
                // the extras.
                if (consentIntent != null) {
                    startActivityForResult(consentIntent, REQUEST_SMS_CONSENT);
                } else {
                    sendResultMap(AppWebActivity.this, smsCallbackId, map("message", extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)));
                }
            } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                dispatchErrorAsync(AppWebActivity.this, smsCallbackId, map("error", "timeout"));
            }
        }
    }

    @Override
    public void onSmsRetrieverStarted() {
        sendResultMap(this, smsCallbackId, map("status", "started"));
    }

    @Override
    public void onSmsRetrieverFailed(Exception exception) {
        dispatchErrorAsync(this, smsCallbackId, map("error", String.valueOf(exception.getMessage())));
    }

    /** Biometric login is set up when the device can authenticate; the answer is kept and sent. */
    static void handleBiometricSetupResult(AppWebActivity activity, String callbackId) {
        // BiometricManager exists from Android 10, so older devices always get false; on newer
        // ones any result other than BIOMETRIC_SUCCESS also gives false.
        boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && activity.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        // Saved before answering, so sendInitSettings later reports the same value.
        activity.preferences.setBiometricEnabled(available);
        sendPermissionResult(activity, callbackId, available);
    }

    static void signInGoogle(AppWebActivity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.credentials.client_id).requestEmail().build();
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), REQUEST_SIGN_IN);
    }

    private void onSignInResult(Intent data) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // status error with its message.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            sendResultMap(this, signInCallbackId, map("status", "success", "idToken", account.getIdToken()));
        } catch (ApiException e) {
            dispatchErrorAsync(this, signInCallbackId, map("status", "error", "message", e.getMessage()));
        }
    }

    // ----------
    // Results of what the jobs started:
    // ----------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOCATION_SETTINGS:
                // Every waiting retry gets the same current location state, whatever resultCode
                // the settings screen returned.
                for (String callbackId : locationRetryCallbacks) {
                    sendPermissionResult(this, callbackId, AndroidUtils.isLocationEnabled(this));
                }
                locationRetryCallbacks.clear();
                break;
            case REQUEST_LOCATION_RESOLUTION:
                // OK means the user accepted the resolution, so the saved request runs again with
                // its callback and timeout.
                if (resultCode == RESULT_OK) {
                    requestLocation(locationCallbackId, locationTimeout);
                } else {
                    dispatchErrorAsync(this, locationCallbackId, map("error", GpsStatus.ERROR.name()));
                }
                break;
            case REQUEST_APP_SETTINGS:
                // The permission is checked again after returning, since the settings screen gives
                // no result of its own.
                sendPermissionResult(this, filePermissionCallbackId, isFilePermissionGranted(filePermissionMode));
                break;
            case REQUEST_PUSH_SETTINGS:
                sendPermissionResult(this, pushCallbackId, NotificationManagerCompat.from(this).areNotificationsEnabled());
                break;
            case REQUEST_SMS_CONSENT:
                // smsListenerActive is checked again because the SMS request may have ended while
                // the consent screen was open.
                if (resultCode == RESULT_OK && data != null && smsListenerActive) {
                    sendResultMap(this, smsCallbackId, map("message", data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)));
                } else {
                    dispatchErrorAsync(this, smsCallbackId, map("error", "SMS consent denied"));
                }
                break;
            case REQUEST_SIGN_IN:
                onSignInResult(data);
                break;
            case REQUEST_CAMERA:
                onCameraResult(resultCode);
                break;
            case REQUEST_FILE_CHOOSER:
                // parseResult gives null for a cancelled chooser, which clears the page's input.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Every waiting location callback gets the current permission state, not this dialog's
            // grantResults.
            for (String callbackId : locationCallbacks) {
                sendPermissionResult(this, callbackId, isLocationPermissionGranted());
            }
            locationCallbacks.clear();
        } else if (requestCode == REQUEST_FILE_PERMISSION) {
            // Besides granted, the page learns from shouldShowRequestPermission whether asking
            // again would show a rationale.
            sendResultMap(this, permissionCallbackId, map("granted", PermissionUtils.allGranted(grantResults),
                    "shouldShowRequestPermission", PermissionUtils.shouldShowRequestPermission(this, permissions)));
        } else if (requestCode == REQUEST_PUSH_PERMISSION) {
            // Granted leads to the token request; denial answers a null token, the same shape a
            // failed token fetch gives.
            if (PermissionUtils.allGranted(grantResults)) {
                requestPushPermission(pushCallbackId);
            } else {
                responseToken(this, null, pushCallbackId);
            }
        }
    }
}
