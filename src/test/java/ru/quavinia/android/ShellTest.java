/*
 * Tests the web shell end to end: the launch URL, bridge answers and request errors, and what
 * initWebview does with URL patterns, shortcuts, the injected script, history and external links.
 * It also covers safe-area insets and system bar appearance, settings, restart and openTab, the
 * debug panel, icon aliases and the camera chooser. Insets are dispatched to the content view, and
 * URL routing is called through a proxy request passed to the WebView client.
 */
package ru.quavinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.widget.EditText;

import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

import ru.quavinia.android.utils.AppPreferences;

public class ShellTest extends AppTestBase {

    /**
     * Holds a catch-all pattern at priority 1 and an ext.example pattern at priority 5 marked
     * external. The script runs when a page finishes, and edgeToEdge turns on inset tracking.
     */
    private static final String INIT = "{\"urlPatterns\":[{\"pattern\":\".*\",\"priority\":1},"
            + "{\"pattern\":\".*ext\\\\.example.*\",\"priority\":5,\"external\":true}],\"script\":\"window.ready=1\","
            + "\"startUrl\":\"https://app.example/start\",\"shortcuts\":[{\"id\":\"inbox\",\"title\":\"Inbox\",\"url\":\"https://app.example/inbox\"}],"
            + "\"shareModel\":{\"title\":\"Share\"},\"serviceCallbacks\":[\"push\"],\"edgeToEdge\":true}";

    private boolean overrides(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl may be called. A method
        // with another return type would throw ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True means the client handled the URL itself instead of loading it in the WebView.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    private void applyInsets(int top, int bottom) {
        // Idles before and after so that work queued around the dispatch has run when the test
        // reads the results.
        idle();
        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom)).build());
        idle();
    }

    @Test
    public void launcherLoadsBaseUrlAndBridgeAnswers() {
        // Without initWebview, the app loads the default base URL.
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "uid-42");
        String answer = call("getDeviceUID", "{}");
        assertTrue(answer, answer.startsWith("window.onLoveAppAnswer(\"result\", \"cb"));
        assertTrue(answer, answer.contains("\"uid\":\"uid-42\""));
    }

    @Test
    public void unreadableCallIsARequestError() {
        String answer = call("noSuchCall", "{}");
        // An unknown call name and, below, unreadable JSON arguments both answer with requestError
        // instead of throwing.
        assertTrue(answer, answer.contains("\"requestError\"") && answer.contains("Unknown call: noSuchCall"));
        assertTrue(call("openTab", "{not json").contains("\"requestError\""));
    }

    @Test
    public void initWebviewSavesPatternsInPriorityOrderAndLoadsStartUrl() {
        post("initWebview", INIT);
        // The start URL is loaded from the main looper, so it only shows after idling.
        idle();
        assertEquals("https://app.example/start", shadowOf(webView).getLastLoadedUrl());
        // The saved list starts with priority 5, so higher priority comes first.
        assertEquals(5, AppPreferences.getInstance().getUrlPatterns().get(0).getPriority());
        assertEquals("inbox", ShortcutManagerCompat.getDynamicShortcuts(activity).get(0).getId());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/start");
        // The script is run by loading it as a javascript: URL once the page finishes.
        assertEquals("javascript:window.ready=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(overrides("https://ext.example/a"));
        // The ext.example URL meets the priority-5 external pattern first, so it opens through an
        // ACTION_VIEW intent.
        assertEquals(Uri.parse("https://ext.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        // Any other URL falls to the catch-all pattern and stays in the WebView.
        assertFalse(overrides("https://app.example/b"));
    }

    @Test
    public void safeAreaInsetIsZeroWhileEdgeToEdgeIsOffThenFollowsInsets() {
        // While edge-to-edge is off, every inset is 0.
        assertTrue(call("safeAreaInset", "{}").contains("\"top\":0"));
        post("initWebview", INIT);
        // Runs just two queued tasks instead of idling, so edge-to-edge is on but no insets have
        // arrived yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(call("safeAreaInset", "{}").contains("Insets is null !"));
        applyInsets(24, 48);
        String answer = call("safeAreaInset", "{}");
        // The system bar insets 24 and 48 come back as top and bottom.
        assertTrue(answer, answer.contains("\"top\":24") && answer.contains("\"bottom\":48"));
        applyInsets(30, 48);
        // A change in the top inset pushes a systemBarsChanged event with the new top value, 30.
        assertTrue(js(), js().contains("\"systemBarsChanged\"") && js().contains("\"top\":30"));
        post("setSystemBarsAppearance", "{\"top\":\"light\",\"bottom\":\"light\"}");
        idle();
        View decor = activity.getWindow().getDecorView();
        // 8 is APPEARANCE_LIGHT_STATUS_BARS, which "light" sets for the top bar.
        assertEquals(8, decor.getWindowInsetsController().getSystemBarsAppearance() & 8);
        // 16 is SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, which "light" sets for the bottom bar.
        assertEquals(16, decor.getSystemUiVisibility() & 16);
    }

    @Test
    public void initSettingsRestartAndOpenTab() {
        assertTrue(call("initSettingsApp", "{}").contains("\"version\":\"1.0\""));
        // openTab answers success and opens the URL with ACTION_VIEW.
        assertTrue(call("openTab", "{\"url\":\"https://news.example\"}").contains("\"result\":\"success\""));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example", view.getDataString());
        // A restart starts AppWebActivity again and finishes this activity.
        assertTrue(call("appRestart", "{}").contains("success"));
        assertEquals("ru.quavinia.android.ui.AppWebActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }


    @Test
    public void debugPanelReloadsAndAppliesTypedUrl() {
        post("showPanelDebug", "{}");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText url = (EditText) shadowOf(dialog).getView();
        // The panel's field starts with the current base URL.
        assertEquals("https://app.example", url.getText().toString());
        url.setText("https://debug.example");
        // The neutral button loads whatever URL was typed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("https://debug.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void selectAppIconSwitchesLauncherAlias() {
        PackageManager packageManager = activity.getPackageManager();
        ComponentName dark = new ComponentName(activity, "ru.quavinia.android.icon.dark");
        ComponentName main = new ComponentName(activity, "ru.quavinia.android.icon.main");
        // An unknown reference leaves the main alias in its default state.
        post("selectAppIcon", "{\"fileReference\":\"nope\"}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getComponentEnabledSetting(main));
        // "dark" enables the dark alias and disables the main one.
        post("selectAppIcon", "{\"fileReference\":\"dark\"}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(dark));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(main));
    }

    @Test
    public void cameraChooserGivesThePhotoToTheFileInput() {
        // Posted before the chooser opens, so the answer waits for the photo.
        String callbackId = post("showCameraChooser", "{}");
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> input = value -> chosen[0] = value;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // RESULT_OK with no data still gives the file input a URI, because the photo goes to a
        // FileProvider camera path prepared before capture.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertNotNull(chosen[0]);
        assertTrue(chosen[0][0].toString().startsWith("content://ru.quavinia.android.fileprovider/camera/"));
        assertTrue(answer(callbackId).contains("fileprovider"));
    }
}
