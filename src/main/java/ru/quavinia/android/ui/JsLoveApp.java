/*
 * Turns string calls from a web page into typed calls on a Listener. postMessage parses the
 * argument JSON, picks a case by call name, pulls each argument out with org.json getters
 * (required keys) or opt getters (optional keys with defaults), and calls the matching Listener
 * method. Nested option objects and the URL pattern list are converted by the shared Gson
 * instance. Any exception raised while parsing, routing or inside the listener call itself goes to
 * onReceivedJavaException with the same callbackId. That includes unknown names and missing
 * required keys.
 */
package ru.quavinia.android.ui;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.vo.UrlPattern;

/**
 * The page's entry to the native side, registered as window.JsLoveApp. The page calls
 * JsLoveApp.postMessage(name, callbackId, argumentsJson); the answer comes back as JavaScript
 * naming the callbackId (see AppWebActivity.evaluateAnswer).
 */
public class JsLoveApp {

    /**
     * One method per call name. Most take callbackId first, but onNativeOauth takes it last, and
     * initWebview and showPanelDebug get none.
     */
    public interface Listener {
        void appRestart(String callbackId);
        void biometricAuthOnLogin(String callbackId, boolean isAutoLogin);
        void biometricAuthSetup(String callbackId, boolean isAutoLogin);
        void closeFile(String callbackId, String index);
        void fileSystemPermission(String callbackId, String mode);
        void fileSystemReadDirectory(String callbackId, String path);
        void fileSystemRequestPermission(String callbackId, String mode);
        void fileSystemRequestSettings(String callbackId, String mode);
        void getDeviceUID(String callbackId);
        void initSettingsApp(String callbackId);
        /**
         * The shortcuts and serviceCallbacks lists carry org.json values as stored, not converted
         * objects. edgeToEdgeFlag is null when the page sent no edgeToEdge key.
         */
        void initWebview(List urlPatterns, String scriptSource, String startUrl, ArrayList shortcuts, ShareModel shareModel, ArrayList serviceCallbacks, Boolean edgeToEdgeFlag);
        void mediaConvertUrl(String callbackId);
        void mediaFiles(String callbackId, String mimeType, int limit, JSONObject cursor, String order);
        void mediaFilesById(String callbackId, JSONArray mediaIds);
        void mediaOff(String callbackId, String eventName, String filter);
        void mediaOn(String callbackId, String eventName, String filter);
        void mediaThumbnail(String callbackId, long mediaId, int width, int height);
        void onInAppBuy(String callbackId, String productId, String cosUserId);
        void onInAppConsume(String callbackId, String productId, String token);
        void onInAppInit(String callbackId, List productIds);
        void onInAppQueryPurchases(String callbackId);
        void onInAppReview(String callbackId);
        void onLocationGet(String callbackId, LocationTimeout locationTimeout);
        void onLocationRequestPermission(String callbackId);
        void onLocationRequestSettings(String callbackId);
        void onNativeOauth(String social, Credentials credentials, String callbackId);
        void onPushPermission(String callbackId);
        void onPushRequestPermission(String callbackId);
        void onPushRequestSettings(String callbackId);
        void onPushResetPermission(String callbackId);
        void onReceivedJavaException(String callbackId, Exception e);
        void onSavePasswordManagerCreds(String callbackId, String username, String password);
        void openFile(String callbackId, String filename, String mode);
        void openTab(String callbackId, String url);
        void passManagerKeychain(String callbackId, String accessGroup);
        void passManagerLogins(String callbackId);
        void pushNotifClose(String callbackId, String notifTag);
        void readFile(String callbackId, String index, Integer chunkSize);
        void safeAreaInset(String callbackId);
        void selectAppIcon(String callbackId, String fileReference);
        void setSystemBarsAppearance(String callbackId, String top, String bottom);
        void showCameraChooser(String callbackId);
        void showPanelDebug();
        void smsOtpStart(String callbackId);
        void smsOtpStop(String callbackId);
        void smsRetrieveHash(String callbackId);
        void smsRetrieveStart(String callbackId);
        void smsRetrieveStop(String callbackId);
        void updatePushBadge(String callbackId, int counter);
    }

    /** onLocationGet's options: timeout and age in milliseconds, accuracy true for high accuracy. */
    public static class LocationTimeout {
        /**
         * Gson fills these by field name. Keys the page leaves out keep the defaults: 0 for
         * timeout and age, null for accuracy.
         */
        public long timeout;
        public long age;
        public Boolean accuracy;

        public long getTimeout() {
            return timeout;
        }

        public long getAge() {
            return age;
        }

        public Boolean getAccuracy() {
            return accuracy;
        }
    }

    /** onNativeOauth's options. */
    public static class Credentials {
        /**
         * These snake_case names must match the JSON keys exactly, because Gson maps by field name
         * here.
         */
        public String response_type;
        public String client_id;
    }

    private final Listener listener;
    private final Gson gson = new Gson();

    public JsLoveApp(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads an optional nested value by turning it back into JSON text and handing it to Gson. An
     * absent key gives null, and so does an explicit JSON null, since Gson reads the text "null"
     * as null. A value of the wrong shape makes Gson throw, and postMessage reports it. Example:
     * {"options":{"timeout":5000}} yields a LocationTimeout with timeout 5000, age 0 and accuracy
     * null.
     */
    private <T> T parse(JSONObject args, String key, Class<T> type) {
        return args.has(key) ? gson.fromJson(args.opt(key).toString(), type) : null;
    }

    /**
     * A null array gives an empty list, so an absent optional array reaches the listener as empty,
     * never null. Elements are added unconverted, in array order.
     */
    private static ArrayList<Object> list(JSONArray array) {
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.opt(i));
        }
        return items;
    }

    /** Runs the call named name; a call that can't be read goes to onReceivedJavaException. */
    @JavascriptInterface
    public void postMessage(String name, String callbackId, String argumentsJson) {
        try {
            // A null or empty argument string counts as {}, so calls without arguments still
            // parse. Text that is not a JSON object throws a JSONException, which the catch below
            // reports.
            JSONObject a = new JSONObject(argumentsJson == null || argumentsJson.isEmpty() ? "{}" : argumentsJson);
            // A null name makes the string switch throw a NullPointerException, which is also
            // caught and reported.
            switch (name) {
                case "initWebview":
                    // If urlPatterns is absent or not an array, optJSONArray returns null and the
                    // list is parsed from "[]", so the listener gets an empty list. Otherwise the
                    // array's JSON text is read into UrlPattern objects.
                    List<UrlPattern> patterns = gson.fromJson(a.optJSONArray("urlPatterns") == null ? "[]" : a.getJSONArray("urlPatterns").toString(), new TypeToken<List<UrlPattern>>() { }.getType());
                    // startUrl is the one required key here, because getString throws when it is
                    // missing. script falls back to "" through optString, and edgeToEdge is only
                    // read when present, so the listener gets null instead of false.
                    listener.initWebview(new ArrayList<>(patterns), a.optString("script"), a.getString("startUrl"), list(a.optJSONArray("shortcuts")),
                            parse(a, "shareModel", ShareModel.class), list(a.optJSONArray("serviceCallbacks")), a.has("edgeToEdge") ? a.getBoolean("edgeToEdge") : null);
                    break;
                case "initSettingsApp": listener.initSettingsApp(callbackId); break;
                case "getDeviceUID": listener.getDeviceUID(callbackId); break;
                case "appRestart": listener.appRestart(callbackId); break;
                case "openTab": listener.openTab(callbackId, a.getString("url")); break;
                case "safeAreaInset": listener.safeAreaInset(callbackId); break;
                // The null fallback lets the listener tell an absent side apart from an empty
                // string.
                case "setSystemBarsAppearance": listener.setSystemBarsAppearance(callbackId, a.optString("top", null), a.optString("bottom", null)); break;
                case "showPanelDebug": listener.showPanelDebug(); break;
                case "selectAppIcon": listener.selectAppIcon(callbackId, a.getString("fileReference")); break;
                case "showCameraChooser": listener.showCameraChooser(callbackId); break;
                case "fileSystemPermission": listener.fileSystemPermission(callbackId, a.optString("mode")); break;
                case "fileSystemRequestPermission": listener.fileSystemRequestPermission(callbackId, a.optString("mode")); break;
                case "fileSystemRequestSettings": listener.fileSystemRequestSettings(callbackId, a.optString("mode")); break;
                case "fileSystemReadDirectory": listener.fileSystemReadDirectory(callbackId, a.getString("path")); break;
                // mode defaults to "r" when the page leaves it out.
                case "openFile": listener.openFile(callbackId, a.getString("filename"), a.optString("mode", "r")); break;
                // chunkSize stays null when absent, so the listener chooses the size. A value that
                // getInt can't read as a number throws.
                case "readFile": listener.readFile(callbackId, a.getString("index"), a.has("chunkSize") ? a.getInt("chunkSize") : null); break;
                case "closeFile": listener.closeFile(callbackId, a.getString("index")); break;
                // Defaults: mimeType "", limit 50, cursor null when absent or not an object, order
                // "desc".
                case "mediaFiles": listener.mediaFiles(callbackId, a.optString("mimeType"), a.optInt("limit", 50), a.optJSONObject("cursor"), a.optString("order", "desc")); break;
                case "mediaFilesById": listener.mediaFilesById(callbackId, a.getJSONArray("ids")); break;
                // id, width and height are all required. A missing one throws before the listener
                // is called.
                case "mediaThumbnail": listener.mediaThumbnail(callbackId, a.getLong("id"), a.getInt("width"), a.getInt("height")); break;
                case "mediaOn": listener.mediaOn(callbackId, a.getString("eventName"), a.optString("filter", null)); break;
                case "mediaOff": listener.mediaOff(callbackId, a.getString("eventName"), a.optString("filter", null)); break;
                case "mediaConvertUrl": listener.mediaConvertUrl(callbackId); break;
                // options may be absent, in which case the listener receives null.
                case "onLocationGet": listener.onLocationGet(callbackId, parse(a, "options", LocationTimeout.class)); break;
                case "onLocationRequestPermission": listener.onLocationRequestPermission(callbackId); break;
                case "onLocationRequestSettings": listener.onLocationRequestSettings(callbackId); break;
                case "onPushPermission": listener.onPushPermission(callbackId); break;
                case "onPushRequestPermission": listener.onPushRequestPermission(callbackId); break;
                case "onPushRequestSettings": listener.onPushRequestSettings(callbackId); break;
                case "onPushResetPermission": listener.onPushResetPermission(callbackId); break;
                case "pushNotifClose": listener.pushNotifClose(callbackId, a.getString("tag")); break;
                case "updatePushBadge": listener.updatePushBadge(callbackId, a.getInt("counter")); break;
                case "smsRetrieveStart": listener.smsRetrieveStart(callbackId); break;
                case "smsOtpStart": listener.smsOtpStart(callbackId); break;
                case "smsRetrieveStop": listener.smsRetrieveStop(callbackId); break;
                case "smsOtpStop": listener.smsOtpStop(callbackId); break;
                case "smsRetrieveHash": listener.smsRetrieveHash(callbackId); break;
                // A missing isAutoLogin reads as false.
                case "biometricAuthSetup": listener.biometricAuthSetup(callbackId, a.optBoolean("isAutoLogin")); break;
                case "biometricAuthOnLogin": listener.biometricAuthOnLogin(callbackId, a.optBoolean("isAutoLogin")); break;
                // social is required. credentials may be null, and callbackId is passed last to
                // match this listener signature.
                case "onNativeOauth": listener.onNativeOauth(a.getString("social"), parse(a, "credentials", Credentials.class), callbackId); break;
                // Unlike the optional arrays in initWebview, productIds is required here:
                // getJSONArray throws when it is missing.
                case "onInAppInit": listener.onInAppInit(callbackId, list(a.getJSONArray("productIds"))); break;
                // The page's userId key is passed as the cosUserId argument and is null when
                // absent.
                case "onInAppBuy": listener.onInAppBuy(callbackId, a.getString("productId"), a.optString("userId", null)); break;
                case "onInAppConsume": listener.onInAppConsume(callbackId, a.getString("productId"), a.optString("token", null)); break;
                case "onInAppQueryPurchases": listener.onInAppQueryPurchases(callbackId); break;
                case "onInAppReview": listener.onInAppReview(callbackId); break;
                // Both values fall back to "" when absent, not null.
                case "onSavePasswordManagerCreds": listener.onSavePasswordManagerCreds(callbackId, a.optString("username"), a.optString("password")); break;
                case "passManagerKeychain": listener.passManagerKeychain(callbackId, a.optString("accessGroup")); break;
                case "passManagerLogins": listener.passManagerLogins(callbackId); break;
                // Unknown names are raised as a JSONException, so they reach the same handler as
                // malformed arguments, with the name in the message.
                default: throw new JSONException("Unknown call: " + name);
            }
        } catch (Exception e) {
            // Catches every Exception, including runtime errors thrown by the listener method
            // itself. The original callbackId is passed along so the failure can be tied to the
            // pending page call, and it may be null for calls sent without one.
            listener.onReceivedJavaException(callbackId, e);
        }
    }
}
