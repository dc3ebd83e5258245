/*
 * Keeps the app's settings in the private SharedPreferences file "app_preferences", reached
 * through one instance that init must create before getInstance returns anything but null. Strings
 * are stored as they are, while lists and models go through Gson to JSON strings in put, and the
 * getters parse them back. The sent message ids live in two places: an evicting queue in memory,
 * loaded lazily from preferences, and the preferences copy, which is rewritten as a whole list
 * after each addition.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.ForwardingCollection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.quavinia.android.api.model.ShareModel;
import ru.quavinia.android.vo.UrlPattern;

/** The app's settings, kept in SharedPreferences. App.onCreate gives it its context. */
public class AppPreferences {

    private static final int SENT_MESSAGE_IDS_KEPT = 100;
    /**
     * Null until init runs, because getInstance only returns this field.
     */
    private static AppPreferences instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    /**
     * Filled on the first getSentMessageIds call; the synchronized methods guard it with the
     * instance's monitor.
     */
    private EvictingQueue<String> sentMessageIds;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context outlives any activity, so the singleton never keeps an activity
        // alive.
        instance = new AppPreferences(context.getApplicationContext());
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    private void put(String key, Object value) {
        // Null and String values are stored unchanged, and putString with null removes the key.
        // Any other value is stored as JSON, so a list of patterns becomes a "[{...}]" string.
        // apply writes in the background.
        preferences.edit().putString(key, value == null || value instanceof String ? (String) value : gson.toJson(value)).apply();
    }

    public List<UrlPattern> getUrlPatterns() {
        List<UrlPattern> patterns = gson.fromJson(preferences.getString("url_patterns", "[]"), new TypeToken<List<UrlPattern>>() { }.getType());
        // Copied into a new ArrayList so callers always get a list they can change. With nothing
        // stored, the "[]" default gives an empty list.
        return new ArrayList<>(patterns);
    }

    public void setUrlPatterns(List<UrlPattern> urlPatterns) {
        put("url_patterns", urlPatterns);
    }

    public String getAppEventListener() {
        return preferences.getString("app_event_listener", null);
    }

    public void setAppEventListener(String appEventListener) {
        put("app_event_listener", appEventListener);
    }

    public void setExpirationTime(long expirationTime) {
        preferences.edit().putLong("expiration_time", expirationTime).apply();
    }

    public void setShareModel(ShareModel shareModel) {
        put("share_model", shareModel);
    }

    public boolean isBiometricEnabled() {
        return preferences.getBoolean("biometric_enabled", false);
    }

    public void setBiometricEnabled(boolean enabled) {
        preferences.edit().putBoolean("biometric_enabled", enabled).apply();
    }

    public boolean isLocationPermissionRequested() {
        return preferences.getBoolean("location_permission_requested", false);
    }

    public void setLocationPermissionRequested(boolean requested) {
        preferences.edit().putBoolean("location_permission_requested", requested).apply();
    }

    public String getHost() {
        return preferences.getString("host", null);
    }

    public void setHost(String host) {
        put("host", host);
    }

    /** https:// and the kept host, or UriHelper's default host while none is kept. */
    public String getBaseUrl() {
        return UriHelper.secureUri(new Uri.Builder().authority(getHost()).build()).toString();
    }

    /** The web app's cookies for the base URL, as CookieManager gives them ("a=1; b=2"). */
    public String getCookies() {
        return preferences.getString("cookies", null);
    }

    public void setCookies(String cookies) {
        put("cookies", cookies);
    }

    /** The ids of the last posted notifications, oldest first, kept across restarts. */
    public synchronized ForwardingCollection<String> getSentMessageIds() {
        if (sentMessageIds == null) {
            // Holds at most 100 ids, so adding a 101st drops the oldest.
            sentMessageIds = EvictingQueue.create(SENT_MESSAGE_IDS_KEPT);
            // A stored list longer than 100 keeps only its last 100 entries, because each add past
            // capacity evicts from the front.
            sentMessageIds.addAll(gson.<List<String>>fromJson(preferences.getString("sent_message_ids", "[]"), new TypeToken<List<String>>() { }.getType()));
        }
        return sentMessageIds;
    }

    /** A null id is not kept, so messages without one are never taken for duplicates. */
    public synchronized void addSentMessageId(String messageId) {
        if (messageId != null) {
            getSentMessageIds().add(messageId);
            // The whole queue is saved oldest first so the next load restores the same order.
            // sentMessageIds is non-null here because getSentMessageIds has just run.
            put("sent_message_ids", new ArrayList<>(sentMessageIds));
        }
    }
}
