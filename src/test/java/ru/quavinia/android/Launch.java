package ru.quavinia.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Not a test: the README's start command. Launches AppWebActivity and prints what it loaded. */
public class Launch extends AppTestBase {

    @Test
    public void launch() {
        System.out.println("AppWebActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl()
                + " with the bridge window.JsLoveApp registered: " + (shadowOf(webView).getJavascriptInterface("JsLoveApp") != null));
    }
}
