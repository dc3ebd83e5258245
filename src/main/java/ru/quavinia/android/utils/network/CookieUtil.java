package ru.quavinia.android.utils.network;

import android.webkit.CookieManager;

import ru.quavinia.android.utils.AppPreferences;

/** Writes the web app's kept cookies into the WebView's CookieManager for the base URL. */
public class CookieUtil {

    public static void updateCookies(AppPreferences preferences) {
        String cookies = preferences.getCookies();
        if (cookies == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (String cookie : cookies.split(";")) {
            cookieManager.setCookie(preferences.getBaseUrl(), cookie.trim());
        }
        cookieManager.flush();
    }
}
