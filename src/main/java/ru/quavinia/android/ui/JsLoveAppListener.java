/*
 * Carries out each request that the page's JavaScript bridge makes on the hosting AppWebActivity
 * and routes every answer back through that activity's static send and dispatch helpers, keyed by
 * the callback id the page supplied. All state lives on the activity, such as open file handles,
 * pending callback ids, url patterns, billing and edge-to-edge helpers, so this listener only
 * reads and writes those fields. Blocking file work runs on the disk IO executor, while UI changes
 * and most replies are posted to the main thread. File handles form a sequence: openFile returns
 * an index, readFile and closeFile take that index, and fileSystemReadDirectory closes every
 * handle and restarts the numbering.
 */
package ru.quavinia.android.ui;

import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.Injection;
import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.AppSignatureHelper;
import ru.quavinia.android.utils.PermissionUtils;
import ru.quavinia.android.utils.SMSAutoHelper;
import ru.quavinia.android.vo.HostsApi;
import ru.quavinia.android.vo.UrlPattern;

class JsLoveAppListener implements JsLoveApp.Listener {
    /**
     * The activity whose fields and helpers every method here reads, writes and calls.
     */
    final AppWebActivity this$0;

    JsLoveAppListener(AppWebActivity appWebActivity) {
        this.this$0 = appWebActivity;
    }

    private void reconnectBilling() {
        this.this$0.payInfoController.startConnection();
    }

    private void sendQueryPurchasesResult(String callbackId) {
        // The reply is an empty map sent at once, so the page learns only that the request was
        // handled, not which purchases exist.
        AppWebActivity.sendResultMap(this.this$0, callbackId, new HashMap<>());
    }

    private void sendOauthError(HashMap map) {
        AppWebActivity activity = this.this$0;
        // The error goes to the callback id that onNativeOauth stored as the sign-in callback, not
        // to an id passed in.
        AppWebActivity.dispatchErrorAsync(activity, AppWebActivity.getSignInCallbackId(activity), map);
    }

    private void openFileOnDisk(String filename, String mode, String callbackId) {
        try {
            Log.d("AppWebActivity", "----------> filePath = " + filename);
            // The mode string is handed to RandomAccessFile unchanged, so it must be one of the
            // modes that constructor accepts, such as "r" or "rw"; a file that cannot be opened in
            // that mode lands in the FileNotFoundException branch.
            RandomAccessFile randomAccessFile = new RandomAccessFile(filename, mode);
            // Indices come from the shared counter: after a reset, the first open returns "0" and
            // the next returns "1". The page must send this decimal string back to readFile and
            // closeFile.
            int fileIndex = AppWebActivity.getFileIndexCounter(this.this$0).getAndIncrement();
            this.this$0.openFiles.put(fileIndex, randomAccessFile);
            AppWebActivity.dispatchEventObject(this.this$0, callbackId, String.valueOf(fileIndex));
        } catch (FileNotFoundException e) {
            HashMap<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", e.getMessage());
            AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
        }
    }

    private void openTabAndRespond(Uri uri, String callbackId) {
        AppWebActivity.openTab(this.this$0, uri, true);
        HashMap<String, Object> successMap = new HashMap<>();
        successMap.put("result", "success");
        AppWebActivity.sendResultMap(this.this$0, callbackId, successMap);
    }

    // Honor launchers keep the badge after the notification is cancelled, so it is reset explicitly.
    private void clearHonorBadge() {
        // The manufacturer string is checked in both all-lowercase and all-uppercase forms only; a
        // mixed-case value matches neither.
        if (this.this$0.getManufacturer().contains("honor") || this.this$0.getManufacturer().contains("HONOR")) {
            Log.d("AppWebActivity", "--------. ShortcutBadger.applyCount(context, 0)");
            ShortcutBadger.applyCount(this.this$0.appContext, 0);
        }
    }

    private void readFileChunk(String index, Integer chunkSize, String callbackId) {
        // index must be the decimal string that openFile returned. Integer.valueOf throws
        // NumberFormatException for any other text, outside the try block below.
        RandomAccessFile raf = this.this$0.openFiles.get(Integer.valueOf(index));
        if (raf != null) {
            try {
                // With chunkSize null, the buffer is the full file length, not the bytes left
                // after the current position. For a 10-byte file read with chunkSize 4, calls
                // return 4, 4 and 2 bytes, because RandomAccessFile keeps its pointer between
                // calls, and a fourth call gets -1.
                byte[] bytes = new byte[chunkSize != null ? chunkSize.intValue() : (int) raf.length()];
                int bytesRead = raf.read(bytes);
                if (bytesRead == -1) {
                    HashMap<String, Object> errorMap = new HashMap<>();
                    errorMap.put("error", "End of file reached.");
                    AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
                } else {
                    // ISO-8859-1 maps every byte 0 to 255 to exactly one char, so the page can
                    // recover the raw bytes from the string without loss.
                    String eventObject = new String(bytes, 0, bytesRead, "ISO-8859-1");
                    AppWebActivity.dispatchEventObject(this.this$0, callbackId, eventObject);
                }
            } catch (IOException e) {
                e.printStackTrace();
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", e.getMessage());
                AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
            }
        } else {
            HashMap<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "File '" + index + "' not found!");
            AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
        }
    }

    private static void applySystemBarsAppearance(String top, View decorView, boolean isLightTop, String bottom) {
        if (top != null) {
            // The status bar appearance is only changed on API 30 and above. The mask limits the
            // change to the light-status-bar bit, which is either set or cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController windowInsetsController = decorView.getWindowInsetsController();
                if (windowInsetsController != null) {
                    // Only the exact value "light" gives light status bar icons; any other
                    // non-null top value clears the bit.
                    windowInsetsController.setSystemBarsAppearance(isLightTop ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
        }
        if (bottom != null) {
            // The navigation bar uses the legacy visibility flags on every API level. The other
            // flags are kept and only the light-navigation-bar bit is set for "light" or cleared
            // for anything else.
            int systemUiVisibilityFlags = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(bottom.equals("light") ? systemUiVisibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : systemUiVisibilityFlags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    private void reloadBaseUrl() {
        // Loads whatever getBaseUrl returns at call time, so after the debug panel changes the
        // hosts, the new base is picked up.
        AppWebActivity.getWebView(this.this$0).loadUrl(this.this$0.getBaseUrl());
    }

    private void openDebugPanel() {
        AppDebugHelper.getInstance().showDebugPanel(this.this$0.appContext, () -> reloadBaseUrl(),
                new BaseUrlChangeListener(), this.this$0.hostActivity);
    }

    private void respondOtpHash(String callbackId, String otpHash) {
        AppWebActivity.sendOtpHash(this.this$0, callbackId, otpHash);
    }

    private void sendSmsRetrieveStopped(String callbackId) {
        AppWebActivity.sendSimpleResult(this.this$0, callbackId);
    }

    private void sendBiometricDisabled(String callbackId) {
        AppWebActivity.sendPermissionResult(this.this$0, callbackId, false);
    }

    private void closeFileOnDisk(String index, String callbackId) {
        // As in readFileChunk, index must parse as an integer or Integer.valueOf throws.
        RandomAccessFile raf = this.this$0.openFiles.get(Integer.valueOf(index));
        if (raf != null) {
            try {
                raf.close();
                HashMap<String, Object> successMap = new HashMap<>();
                successMap.put("success", "true");
                AppWebActivity.sendResultMap(this.this$0, callbackId, successMap);
            } catch (IOException e) {
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("error", e.getMessage());
                AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
            }
        } else {
            HashMap<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "File '" + index + "' not found!");
            AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
        }
    }

    private void respondDeviceUid(String callbackId, String deviceUid) {
        AppWebActivity.sendDeviceUid(this.this$0, callbackId, deviceUid);
    }

    private void respondInitSettings(String callbackId) {
        AppWebActivity.sendInitSettings(this.this$0, callbackId);
    }

    // Sorts url patterns by descending priority.
    private static int comparePriorityDescending(UrlPattern pattern1, UrlPattern pattern2) {
        // Arguments are swapped so higher priorities come first: for priorities 5 and 2,
        // Integer.compare(2, 5) is -1 and the priority-5 pattern sorts ahead. Integer.compare
        // avoids the overflow that subtracting priorities could cause.
        return Integer.compare(pattern2.getPriority(), pattern1.getPriority());
    }

    private void loadStartUrl(String startUrl) {
        AppWebActivity.loadWebView(this.this$0, startUrl);
        // The flag is raised only after the load of the start URL has been issued.
        this.this$0.clearHistoryPending = true;
    }

    private void applyEdgeToEdge(Boolean edgeToEdgeFlag) {
        // A null flag is treated like false, so edge-to-edge is disabled.
        if (edgeToEdgeFlag != null && edgeToEdgeFlag.booleanValue()) {
            Log.d("AppWebActivity", "---------> enableEdgeToEdge call #");
            this.this$0.edgeToEdgeHelper.enableEdgeToEdge(this.this$0.hostActivity);
        } else {
            Log.d("AppWebActivity", "---------> disableEdgeToEdge call #");
            this.this$0.edgeToEdgeHelper.disableEdgeToEdge(this.this$0.hostActivity);
        }
    }

    @Override
    public void appRestart(String callbackId) {
        HashMap<String, Object> outMap = new HashMap<>();
        outMap.put("status", "success");
        // The success reply is sent before the restart is started, so the page receives it first.
        AppWebActivity.sendResultMap(this.this$0, callbackId, outMap);
        AppWebActivity.restartApp(this.this$0);
    }

    @Override
    public void biometricAuthOnLogin(String callbackId, boolean isAutoLogin) {
        // When isAutoLogin is false, nothing happens and no reply is sent.
        if (isAutoLogin) {
            // Only this path stores biometricSetupCallbackId and marks the flow as on-login;
            // biometricAuthSetup marks it as not on-login.
            this.this$0.biometricSetupCallbackId = callbackId;
            this.this$0.isBiometricOnLogin = true;
            AppWebActivity.handleBiometricSetupResult(this.this$0, callbackId);
        }
    }

    @Override
    public void biometricAuthSetup(String callbackId, boolean isAutoLogin) {
        if (isAutoLogin) {
            this.this$0.isBiometricOnLogin = false;
            AppWebActivity.handleBiometricSetupResult(this.this$0, callbackId);
            return;
        }
        // A setup call without auto-login turns biometrics off in preferences and answers the page
        // with a permission result of false on the main thread.
        AppPreferences.getInstance().setBiometricEnabled(false);
        AppExecutors.getInstance().mainThread().execute(() -> sendBiometricDisabled(callbackId));
    }

    @Override
    public void closeFile(String callbackId, String index) {
        Log.d("AppWebActivity", "--------> closeFile() fileIndex = " + index);
        AppExecutors.getInstance().diskIO().execute(() -> closeFileOnDisk(index, callbackId));
    }

    @Override
    public void fileSystemPermission(String callbackId, String mode) {
        AppWebActivity.checkFileSystemPermission(this.this$0, callbackId, mode);
        // The media mime type map is replaced with an empty one after the permission check has
        // been issued.
        this.this$0.mediaMimeTypes = new HashMap<>();
    }

    @Override
    public void fileSystemReadDirectory(String callbackId, String path) {
        this.this$0.directoryPath = path;
        // The counter is reset before the handles are closed, so indices handed out earlier stop
        // being meaningful and new opens start again at 0.
        AppWebActivity.setFileIndexCounter(this.this$0, new AtomicInteger(0));
        for (RandomAccessFile openFile : this.this$0.openFiles.values()) {
            try {
                // A handle that fails to close is logged and skipped so the remaining handles are
                // still closed.
                openFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The map is replaced instead of cleared, which drops every old index and its handle.
        this.this$0.openFiles = new HashMap<>();
        this.this$0.readDirectory(callbackId, path);
    }

    @Override
    public void fileSystemRequestPermission(String callbackId, String mode) {
        // Stored in permissionCallbackId, unlike fileSystemRequestSettings, which uses
        // filePermissionCallbackId. Both record the mode.
        this.this$0.permissionCallbackId = callbackId;
        this.this$0.filePermissionMode = mode;
        AppWebActivity.requestFilePermissions(this.this$0, mode);
    }

    @Override
    public void fileSystemRequestSettings(String callbackId, String mode) {
        this.this$0.filePermissionCallbackId = callbackId;
        this.this$0.filePermissionMode = mode;
        AppWebActivity.openAppSettings(this.this$0);
    }

    @Override
    public void getDeviceUID(String callbackId) {
        // "android_id" is the Settings.Secure.ANDROID_ID key. It is read on the calling thread,
        // and only the reply is posted to the main thread.
        String deviceUid = Settings.Secure.getString(this.this$0.hostActivity.getContentResolver(), "android_id");
        AppExecutors.getInstance().mainThread().execute(() -> respondDeviceUid(callbackId, deviceUid));
    }

    @Override
    public void initSettingsApp(String callbackId) {
        AppExecutors.getInstance().mainThread().execute(() -> respondInitSettings(callbackId));
    }

    @Override
    public void initWebview(List urlPatterns, String scriptSource, String startUrl, ArrayList shortcuts, ShareModel shareModel, ArrayList serviceCallbacks, Boolean edgeToEdgeFlag) {
        Log.d("AppWebActivity", "--------> initWebview() callback: urlPatterns.size = " + urlPatterns.size());
        this.this$0.startUrl = startUrl;
        AppWebActivity.setUrlPatterns(this.this$0, urlPatterns);
        // The url patterns are stored first, then sorted through the activity getter, then saved.
        // Preferences therefore receive the list already in descending priority order.
        this.this$0.notificationCallbacks = serviceCallbacks;
        Collections.sort(AppWebActivity.getUrlPatterns(this.this$0), (pattern1, pattern2) -> comparePriorityDescending(pattern1, pattern2));
        AppWebActivity.getPreferences(this.this$0).setUrlPatterns(AppWebActivity.getUrlPatterns(this.this$0));
        // The script is stored as a javascript: URL string.
        String appEventListener = "javascript:" + scriptSource;
        AppWebActivity.getPreferences(this.this$0).setAppEventListener(appEventListener);
        // 600000 ms is ten minutes from now.
        AppWebActivity.getPreferences(this.this$0).setExpirationTime(System.currentTimeMillis() + 600000);
        Log.d("AppWebActivity", "--------> startUrl = " + startUrl);
        Log.d("AppWebActivity", "--------> call loadWebView()");
        // The start URL load and the edge-to-edge change are posted to the main thread. Shortcut
        // creation and the share model update run on the calling thread before either posted task
        // runs.
        AppExecutors.getInstance().mainThread().execute(() -> loadStartUrl(startUrl));
        AppWebActivity.createShortcuts(this.this$0, shortcuts);
        AppPreferences.getInstance().setShareModel(shareModel);
        Log.d("AppWebActivity", "----------> edgeToEdgeFlag ## = " + edgeToEdgeFlag);
        AppExecutors.getInstance().mainThread().execute(() -> applyEdgeToEdge(edgeToEdgeFlag));
    }

    @Override
    public void mediaConvertUrl(String callbackId) {
        HashMap<String, Object> out = new HashMap<>();
        // The page gets a fixed relative path, not a value derived from the callback.
        out.put("url", "/content_Ej6ohgha7a/fileConvert");
        AppWebActivity.sendResultMap(this.this$0, callbackId, out);
    }

    @Override
    public void mediaFiles(String callbackId, String mimeType, int limit, JSONObject cursor, String order) {
        Log.d("AppWebActivity", "---------> mediaFiles() mime = " + mimeType + " | limit = " + limit + " | cursor = " + cursor + " | order = " + order);
        this.this$0.queryMediaFiles(callbackId, mimeType, limit, cursor, order);
    }

    @Override
    public void mediaFilesById(String callbackId, JSONArray mediaIds) {
        Log.d("AppWebActivity", "---------> mediaFilesById() mediaIds.size = " + mediaIds.length());
        List<String> idList = new ArrayList<>();
        int i = 0;
        while (i < mediaIds.length()) {
            try {
                // A non-convertible element aborts the whole request with a RuntimeException
                // wrapping the JSONException, so the ids collected so far are not queried.
                idList.add(mediaIds.getString(i));
                i++;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        this.this$0.queryMediaFilesByIds(callbackId, idList);
    }

    @Override
    public void mediaOff(String callbackId, String eventName, String filter) {
        this.this$0.unregisterMediaObserver(callbackId, eventName);
    }

    @Override
    public void mediaOn(String callbackId, String eventName, String filter) {
        Log.d("AppWebActivity", "---------> mediaOn() eventName = " + eventName);
        // Each mediaOn call registers a new observer carrying that call's mime filter.
        this.this$0.registerMediaObserver(callbackId, eventName, new MediaChangeObserver(filter));
    }

    @Override
    public void mediaThumbnail(String callbackId, long mediaId, int width, int height) {
        this.this$0.sendThumbnail(callbackId, mediaId, width, height);
    }

    @Override
    public void onInAppBuy(String callbackId, String productId, String cosUserId) {
        // The callback id is stored before any branch, so it is replaced even when the purchase
        // dialog path sends no purchase.
        AppWebActivity.setPurchaseCallbackId(this.this$0, callbackId);
        Log.d("AppWebActivity", "--------> onInAppBuy: productId = " + productId);
        if (PayInfoController.isSubscription(productId)) {
            Log.d("AppWebActivity", "--------> product is subscription");
            // A new subscription is bought only when there is no active one (a count of 0 or
            // less); otherwise the user is shown the active-subscription dialog.
            if (this.this$0.payInfoController.getActiveSubscriptionCount() <= 0) {
                this.this$0.payInfoController.buySubscription(productId, cosUserId);
                return;
            }
            ActiveSubDialog dialogFragment = (ActiveSubDialog) this.this$0.getSupportFragmentManager().findFragmentByTag("new_album_tag");
            // The fragment tag keeps the dialog from stacking: if one is already shown, the call
            // returns without doing anything.
            if (dialogFragment == null) {
                new ActiveSubDialog().setSubscriptionsUrl("https://play.google.com/store/account/subscriptions?package=com.example.dating").show(this.this$0.getSupportFragmentManager(), "new_album_tag");
                return;
            }
            return;
        }
        Log.d("AppWebActivity", "--------> product is inapp");
        // Any product that isPurchaseSubscription rejects is bought as a one-time in-app product.
        this.this$0.payInfoController.buyInApp(productId, cosUserId);
    }

    @Override
    public void onInAppConsume(String callbackId, String productId, String token) {
        Log.d("AppWebActivity", "---------> onInAppConsume: productId = " + productId);
        // Only productId reaches the consume call; the token parameter is not passed on.
        AppWebActivity.setConsumeCallbackId(this.this$0, callbackId);
        this.this$0.payInfoController.consume(productId);
    }

    @Override
    public void onInAppInit(String callbackId, List productIds) {
        AppWebActivity.setSkusCallbackId(this.this$0, callbackId);
        Log.d("AppWebActivity", "---------> onInAppInit(): skus.length = " + productIds.size());
        for (Object productId : productIds) {
            Log.d("AppWebActivity", "---------> productId: = " + productId);
        }
        this.this$0.payInfoController.querySkuDetails(productIds);
    }

    @Override
    public void onInAppQueryPurchases(String callbackId) {
        Log.d("AppWebActivity", "-----------> onInAppQueryPurchases():");
        Log.d("AppWebActivity", "-----------> isBillingConnected = " + this.this$0.payInfoController.isBillingConnected());
        // When billing is disconnected, this call only reconnects and does not query purchases.
        if (!this.this$0.payInfoController.isBillingConnected()) {
            this.this$0.runOnUiThread(() -> reconnectBilling());
        } else {
            this.this$0.payInfoController.queryPurchases();
        }
        // The reply is posted regardless of which branch ran and without waiting for the query or
        // the reconnect.
        this.this$0.runOnUiThread(() -> sendQueryPurchasesResult(callbackId));
    }

    @Override
    public void onInAppReview(String callbackId) {
        Log.d("AppWebActivity", "-------------> receive inAppReview callback id = " + callbackId);
        this.this$0.inappReviewHelper.requestReview();
    }

    @Override
    public void onLocationGet(String callbackId, JsLoveApp.LocationTimeout locationTimeout) {
        Log.d("AppWebActivity", "---------------> onLocationGet()");
        // This stays true only when neither fine nor coarse location is granted. For example, fine
        // denied but coarse granted ends as false and the request goes on.
        boolean permissionDenided = false;
        int fine = ContextCompat.checkSelfPermission(this.this$0, "android.permission.ACCESS_FINE_LOCATION");
        if (fine != PackageManager.PERMISSION_GRANTED) {
            permissionDenided = true;
            int coarse = ContextCompat.checkSelfPermission(this.this$0, "android.permission.ACCESS_COARSE_LOCATION");
            if (coarse == PackageManager.PERMISSION_GRANTED) {
                permissionDenided = false;
            }
        }
        // The same fine-location permission is passed as both arguments.
        boolean shouldShowRationale = PermissionUtils.shouldShowRequestPermission(this.this$0, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        Log.d("AppWebActivity", "------------> shouldShowRequestPermission #1 = " + shouldShowRationale);
        // Before the first request the system never suggests showing the rationale, so it is forced on.
        boolean shouldShowRequestPermission = AppPreferences.getInstance().isLocationPermissionRequested() ? shouldShowRationale : true;
        Log.d("AppWebActivity", "------------> shouldShowRequestPermission #2 = " + shouldShowRequestPermission);
        boolean settingsEnabled = AndroidUtils.isLocationEnabled(this.this$0);
        Log.d("AppWebActivity", "---------------> onLocationGet()  permissionDenied = " + permissionDenided + " | shouldShowRequestPermission = " + shouldShowRequestPermission + " | settingsEnabled = " + settingsEnabled);
        if (locationTimeout != null) {
            Log.d("AppWebActivity", "---------------> locationTimeout: timeout = " + locationTimeout.timeout + " | age = " + locationTimeout.age + " | accuracy = " + locationTimeout.accuracy);
        }
        // Without a granted permission or with location services off, no location is requested.
        // The page gets a null location plus the granted, rationale and settings states so it can
        // choose what to ask for next.
        if (permissionDenided || !settingsEnabled) {
            Log.d("AppWebActivity", "-----------> responseLocation #4");
            this.this$0.sendLocationResponse(callbackId, null, !permissionDenided, shouldShowRequestPermission, settingsEnabled);
            return;
        }
        Log.d("AppWebActivity", "-----------> requestLocation #2");
        this.this$0.requestLocation(callbackId, locationTimeout);
    }

    @Override
    public void onLocationRequestPermission(String callbackId) {
        // The callback id is queued so the permission result handler can answer every waiting
        // request.
        AppWebActivity.getLocationCallbacks(this.this$0).add(callbackId);
        ActivityCompat.requestPermissions(this.this$0, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, AppWebActivity.REQUEST_LOCATION_PERMISSION);
        // Marked after the request so that later onLocationGet calls use the system's rationale
        // answer instead of forcing it to true.
        AppPreferences.getInstance().setLocationPermissionRequested(true);
    }

    @Override
    public void onLocationRequestSettings(String callbackId) {
        // Queued separately from permission callbacks so the settings screen result answers these
        // ids.
        AppWebActivity.getLocationRetryCallbacks(this.this$0).add(callbackId);
        AndroidUtils.openLocationSettings(this.this$0, AppWebActivity.REQUEST_LOCATION_SETTINGS);
    }

    @Override
    public void onNativeOauth(String social, JsLoveApp.Credentials credentials, String callbackId) {
        Log.d("AppWebActivity", "-------> onNativeOauth() social = " + social);
        Log.d("AppWebActivity", "-------> credentials.responseType = " + credentials.response_type);
        // Credentials, provider and sign-in callback id are stored before the provider check, so
        // they replace earlier values even for providers this method does not handle.
        this.this$0.credentials = credentials;
        this.this$0.oauthSocial = social;
        AppWebActivity.setSignInCallbackId(this.this$0, callbackId);
        // Only "gp" is handled. For any other provider value, no sign-in starts and no reply is
        // sent here.
        if (social.equals("gp")) {
            // responseType must be "idToken", compared ignoring case. A missing or different value
            // gets the error map on the UI thread instead of a sign-in.
            if (credentials.response_type != null && credentials.response_type.equalsIgnoreCase("idToken")) {
                AppWebActivity.signInGoogle(this.this$0);
                return;
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("status", "error");
            map.put("message", "Not acceptable responseType!");
            this.this$0.runOnUiThread(() -> sendOauthError(map));
        }
    }

    @Override
    public void onPushPermission(String callbackId) {
        this.this$0.requestPushPermission(callbackId);
    }

    @Override
    public void onPushRequestPermission(String callbackId) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d("AppWebActivity", "--------> onPushRequestPermission: Build.VERSION.SDK_INT = " + sdkVersion);
        // From API 33 (TIRAMISU), notifications need the POST_NOTIFICATIONS runtime permission, so
        // that request path is used.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            AppWebActivity.requestPostNotificationsPermission(this.this$0, callbackId);
            return;
        }
        // Below API 33 there is no runtime permission to request. If notifications are enabled,
        // the normal push permission flow runs; if not, a null token is sent back.
        boolean pushEnabled = NotificationManagerCompat.from(this.this$0.getApplicationContext()).areNotificationsEnabled();
        Log.d("AppWebActivity", "---------> isPushEnabled = " + pushEnabled);
        if (pushEnabled) {
            Log.d("AppWebActivity", "---------> responsePushToken()");
            this.this$0.requestPushPermission(callbackId);
            return;
        }
        AppWebActivity.responseToken(this.this$0, null, callbackId);
    }

    @Override
    public void onPushRequestSettings(String callbackId) {
        AppWebActivity.requestPushSettings(this.this$0, callbackId);
    }

    @Override
    public void onPushResetPermission(String callbackId) {
        this.this$0.pushPermissionHelper.resetPermission(callbackId);
    }

    @Override
    public void onReceivedJavaException(String callbackId, Exception e) {
        Map<String, Object> resultMap = new HashMap<>();
        // getMessage can be null, and then the "exception" value is null.
        resultMap.put("exception", e.getMessage());
        AppWebActivity.dispatchRequestErrorAsync(this.this$0, callbackId, resultMap);
    }

    @Override
    public void onSavePasswordManagerCreds(String callbackId, String username, String password) {
        this.this$0.saveCredsCallbackId = callbackId;
    }

    @Override
    public void openFile(String callbackId, String filename, String mode) {
        Log.d("AppWebActivity", "-----------> openFile() filename = " + filename);
        // The file is opened on the disk IO executor. The index or error reaches the page
        // asynchronously through callbackId.
        AppExecutors.getInstance().diskIO().execute(() -> openFileOnDisk(filename, mode, callbackId));
    }

    @Override
    public void openTab(String callbackId, String url) {
        Log.d("AppWebActivity", "---------> openTab() url = " + url);
        // A null url gets no reply at all; a non-null one is parsed here and opened on the main
        // thread, then answered with "success".
        if (url != null) {
            Uri uri = Uri.parse(url);
            AppExecutors.getInstance().mainThread().execute(() -> openTabAndRespond(uri, callbackId));
        }
    }

    @Override
    public void passManagerKeychain(String callbackId, String accessGroup) {
        this.this$0.keychainCallbackId = callbackId;
    }

    @Override
    public void passManagerLogins(String callbackId) {
        this.this$0.loginsCallbackId = callbackId;
    }

    @Override
    public void pushNotifClose(String callbackId, String notifTag) {
        Log.d("AppWebActivity", "----------> pushNotifClose() notifTag = " + notifTag);
        // "notification" is the Context.NOTIFICATION_SERVICE name.
        NotificationManager manager = (NotificationManager) this.this$0.appContext.getSystemService("notification");
        StatusBarNotification[] notiList = manager.getActiveNotifications();
        Log.d("AppWebActivity", "----------> notiList.size = " + notiList.length);
        for (int i = 0; i < notiList.length; i++) {
            Log.d("AppWebActivity", "-----------> notiList[i].getTag() = " + notiList[i].getTag());
            String tag = notiList[i].getTag();
            // Notifications without a tag are skipped. Every active notification with a matching
            // tag is cancelled by its own id, so several can be cleared in one call.
            if (tag != null && tag.equals(notifTag)) {
                Log.d("AppWebActivity", "-----------> ");
                int notifId = notiList[i].getId();
                Log.d("AppWebActivity", "---------> clear notif: notifTag = " + notifTag + " | notifId = " + notifId);
                manager.cancel(notifTag, notifId);
                // The badge reset is posted once for each cancelled notification, not once for the
                // whole call.
                AppExecutors.getInstance().mainThread().execute(() -> clearHonorBadge());
            }
        }
    }

    @Override
    public void readFile(String callbackId, String index, Integer chunkSize) {
        AppExecutors.getInstance().diskIO().execute(() -> readFileChunk(index, chunkSize, callbackId));
    }

    @Override
    public void safeAreaInset(String callbackId) {
        Log.d("AppWebActivity", "-------> safeAreaInset() callbackId = " + callbackId);
        // Three cases: recorded insets are sent when present; with edge-to-edge off, zero insets
        // are sent because the page is not drawn under the bars; edge-to-edge on but no insets
        // recorded yet is reported as an error.
        if (this.this$0.edgeToEdgeHelper.getLastSystemBars() != null) {
            AppWebActivity.sendResultInsets(this.this$0, callbackId, this.this$0.edgeToEdgeHelper.getLastSystemBars());
        } else if (!this.this$0.edgeToEdgeHelper.isEdgeToEdgeEnabled()) {
            AppWebActivity.sendZeroInsets(this.this$0, callbackId);
        } else {
            HashMap<String, Object> errorMap = new HashMap<>();
            errorMap.put("message", "Insets is null !");
            AppWebActivity.dispatchErrorAsync(this.this$0, callbackId, errorMap);
        }
    }

    @Override
    public void selectAppIcon(String callbackId, String fileReference) {
        this.this$0.selectAppIcon(fileReference);
    }

    @Override
    public void setSystemBarsAppearance(String callbackId, String top, String bottom) {
        Log.d("AppWebActivity", "-------------> setSystemBarsAppearance() top = " + top + " | bottom = " + bottom);
        // With edge-to-edge off, the call does nothing and callbackId gets no reply.
        if (this.this$0.edgeToEdgeHelper.isEdgeToEdgeEnabled()) {
            // The decor view and the light flag are taken on the calling thread and then applied
            // on the main thread.
            View decorView = this.this$0.getWindow().getDecorView();
            boolean isLightTop = "light".equals(top);
            AppExecutors.getInstance().mainThread().execute(() -> applySystemBarsAppearance(top, decorView, isLightTop, bottom));
        }
    }

    @Override
    public void showCameraChooser(String callbackId) {
        Log.d("AppWebActivity", "----------> showCameraChooser()");
        // Only the callback and the camera flag are recorded here; no reply is sent from this
        // method.
        AppWebActivity.setCameraCallback(this.this$0, callbackId);
        this.this$0.useCameraIntent = true;
    }

    @Override
    public void showPanelDebug() {
        AppExecutors.getInstance().mainThread().execute(() -> openDebugPanel());
    }

    @Override
    public void smsOtpStart(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsOtpStart() callbackId = " + callbackId);
        // The flag and callback id are set and the receiver registered before starting the one-tap
        // receive, so a message that arrives early already finds them.
        this.this$0.smsListenerActive = true;
        this.this$0.smsCallbackId = callbackId;
        AppWebActivity.registerSmsReceiver(this.this$0);
        new SMSAutoHelper(this.this$0.smsListener, this.this$0.appContext).startOneTapSmsReceive();
    }

    @Override
    public void smsOtpStop(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsOtpStop()");
        // Only the flag is cleared: no reply is sent and the receiver is not unregistered here,
        // unlike smsRetrieveStop, which replies.
        this.this$0.smsListenerActive = false;
    }

    @Override
    public void smsRetrieveHash(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveHash()");
        // Only the first signature hash in the returned list is used.
        String otpHash = new AppSignatureHelper(this.this$0.appContext).getAppSignatures().get(0);
        Log.d("AppWebActivity", "-----------> otpStatus: otpHash = " + otpHash);
        AppExecutors.getInstance().mainThread().execute(() -> respondOtpHash(callbackId, otpHash));
    }

    @Override
    public void smsRetrieveStart(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveStart()");
        this.this$0.smsListenerActive = true;
        this.this$0.smsCallbackId = callbackId;
        AppWebActivity.registerSmsReceiver(this.this$0);
        // Same setup as smsOtpStart, but it starts the automatic receive rather than the one-tap
        // one.
        new SMSAutoHelper(this.this$0.smsListener, this.this$0.appContext).startAutoSmsReceive();
    }

    @Override
    public void smsRetrieveStop(String callbackId) {
        Log.d("AppWebActivity", "-----------> otpStatus: smsRetrieveStop()");
        this.this$0.smsListenerActive = false;
        AppExecutors.getInstance().mainThread().execute(() -> sendSmsRetrieveStopped(callbackId));
    }

    @Override
    public void updatePushBadge(String callbackId, int counter) {
        // The counter goes straight to the launcher badge; ShortcutBadger treats a count of 0 as
        // removing the badge.
        ShortcutBadger.applyCount(this.this$0.appContext, counter);
    }

    /** The debug panel's apply action: keeps the typed URL's host and loads the new base URL. */
    private class BaseUrlChangeListener implements AppDebugHelper.DebugPanelListener {
        @Override
        public void onBaseUrlChanged(String url) {
            // Uri.getAuthority keeps the host together with any port and user info and drops the
            // scheme and path; that authority becomes the new hosts value before the base URL
            // reloads.
            Injection.provideRepository().updateHosts(new HostsApi(Uri.parse(url).getAuthority()));
            reloadBaseUrl();
        }
    }

    /**
     * mediaOn's observer: a changed MediaStore item whose mime type starts with the page's filter is
     * sent to the page as the event that registerMediaObserver names.
     */
    class MediaChangeObserver extends ContentObserver {
        /**
         * A prefix matched against each changed item's mime type; null lets every change through.
         */
        final String filter;
        /**
         * Not set in this class; it stays null until something outside the constructor assigns it.
         * Its value at onChange time is the event name sent to the page.
         */
        String eventName;

        MediaChangeObserver(String filter) {
            // The main-looper handler makes onChange run on the main thread, so the query below
            // also runs there.
            super(new Handler(Looper.getMainLooper()));
            this.filter = filter;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null) {
                return;
            }
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
            // Try-with-resources closes the cursor on every return. Column indexes 0 and 1 follow
            // the projection order: _ID, then MIME_TYPE.
            try (Cursor cursor = this$0.getContentResolver().query(uri, projection, null, null, null)) {
                // A URI that no longer resolves to a row, such as a deleted item, yields nothing
                // and is ignored.
                if (cursor == null || !cursor.moveToFirst()) {
                    return;
                }
                String mimeType = cursor.getString(1);
                // Prefix match: filter "image/" passes "image/jpeg" and drops "video/mp4". An item
                // with no mime type is dropped whenever a filter is set.
                if (filter != null && (mimeType == null || !mimeType.startsWith(filter))) {
                    return;
                }
                JSONObject change = new JSONObject().put("id", cursor.getLong(0)).put("uri", uri.toString()).put("mimeType", mimeType);
                AppWebActivity.dispatchEventObject(this$0, eventName, change.toString());
            } catch (JSONException e) {
                // JSONException is rethrown unchecked because onChange cannot throw a checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
