package ru.quavinia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.ui.JsLoveApp;

/** Starts the app as Android does and calls the bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static int calls;
    protected ActivityController<AppWebActivity> controller;
    protected AppWebActivity activity;
    protected WebView webView;

    @Before
    public void startApp() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.quavinia.android.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.quavinia.android.com.squareup.picasso");
        controller = Robolectric.buildActivity(AppWebActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stopApp() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Calls the bridge as the page does (nothing queued has run yet) and returns its callback id. */
    protected String post(String name, String arguments) {
        String callbackId = "cb" + (++calls);
        ((JsLoveApp) shadowOf(webView).getJavascriptInterface("JsLoveApp")).postMessage(name, callbackId, arguments);
        return callbackId;
    }

    /** Calls the bridge and waits for the answer the page gets. */
    protected String call(String name, String arguments) {
        return answer(post(name, arguments));
    }

    /** The JavaScript that answered callbackId, waiting for other threads up to 10 s. */
    protected String answer(String callbackId) {
        for (int i = 0; i < 200; i++) {
            String script = js();
            if (script != null && script.contains("\"" + callbackId + "\"")) {
                return script;
            }
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no answer on " + callbackId + "; last: " + js());
        return null;
    }

    protected String js() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
