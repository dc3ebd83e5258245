/*
 * Attaches inset handling to an activity's window so content can draw behind the status and
 * navigation bars, and reports bar and keyboard inset changes to an InsetsChangeListener.
 * enableEdgeToEdge installs onApplyInsets as the content view's inset listener only on API 30 and
 * above; below that it only sets window flags, so the listener is never called. onApplyInsets
 * keeps the last bars, IME insets and IME visibility in fields and notifies only when they differ.
 * disableEdgeToEdge removes that inset listener and brings back opaque black bars.
 */
package ru.quavinia.android.utils;

import compat.WindowAttributesHelper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class EdgeToEdgeHelper {

    private static final String TAG = EdgeToEdgeHelper.class.toString();

    /**
     * Null until the first inset pass that arrives while the keyboard is hidden; getLastSystemBars
     * returns it as is.
     */
    private Insets lastSystemBars = null;
    private Insets lastImeInsets = null;
    /**
     * Starts false, so the first pass with a hidden keyboard matches it, but the null
     * lastImeInsets still forces a notification.
     */
    private boolean lastImeVisible;

    boolean edgeToEdgeEnabled;
    InsetsChangeListener listener;

    public EdgeToEdgeHelper(InsetsChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on every inset dispatch to the content view. It reports bar and keyboard changes and
     * returns what the view's own handling produced from insets whose top and bottom are zeroed.
     */
    private WindowInsets onApplyInsets(Activity activity, View view, WindowInsets insets) {
        WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets);

        // Rebuilt with the same four values as the incoming insets, so the bar insets read from it
        // equal the raw ones.
        WindowInsetsCompat imeInsetsCompat = insetsCompat.replaceSystemWindowInsets(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
        );

        // Only left and right survive, so the view's own inset handling gets no top or bottom
        // space; the listener handles the vertical bars.
        WindowInsetsCompat contentInsetsCompat = insetsCompat
                .replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);

        Insets systemBars = imeInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.d("EdgeToEdge", "---------> systemBars.top = " + systemBars.top + " | systemBars.bottom = " + systemBars.bottom);
        if (lastSystemBars != null) {
            Log.d(TAG, "------> prev.top = " + lastSystemBars.top + " | now.top = " + systemBars.top);
            Log.d(TAG, "------> prev.bottom = " + lastSystemBars.bottom + " | now.bottom = " + systemBars.bottom);
        }
        boolean imeVisible = insetsCompat.isVisible(WindowInsetsCompat.Type.ime());
        Insets imeInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.ime());

        // Bar insets are taken only while the keyboard is hidden, so the keyboard never counts as
        // a bar change. The first value is stored without a callback, so only later changes
        // notify.
        if (!imeVisible) {
            if (lastSystemBars == null) {
                lastSystemBars = systemBars;
            } else if (!lastSystemBars.equals(systemBars)) {
                lastSystemBars = systemBars;
                listener.onSystemBarsChanged(systemBars);
            }
        }

        // The first pass always notifies, because lastImeInsets starts null; after that a
        // notification needs new insets or a change in visibility.
        if ((lastImeInsets == null || !imeInsets.equals(lastImeInsets)) || imeVisible != lastImeVisible) {
            // Example: right = 1080 and left = 0 give a width of 1080.
            int imeWidth = imeInsets.right - imeInsets.left;
            int imeHeight = imeInsets.bottom - imeInsets.top;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // A visible keyboard whose left and right insets are both 0 gets the display width
            // instead. Example: left 0, right 0, bottom 900 on a display 1080 px wide gives width
            // 1080 and height 900.
            if (imeVisible && imeWidth == 0) {
                imeWidth = displayMetrics.widthPixels;
            }
            listener.onImeChanged(imeInsets, imeWidth, imeHeight, imeVisible);
            lastImeInsets = imeInsets;
            lastImeVisible = imeVisible;
        }

        return view.onApplyWindowInsets(contentInsetsCompat.toWindowInsets());
    }

    /**
     * Undoes enableEdgeToEdge on any API level. Clearing the content view's listener stops
     * onApplyInsets, so no further callbacks reach the InsetsChangeListener.
     */
    public void disableEdgeToEdge(Activity activity) {
        edgeToEdgeEnabled = false;
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true);
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View contentView = activity.findViewById(android.R.id.content);
        contentView.setOnApplyWindowInsetsListener(null);

        // Bars hidden by other code are shown again here, and later hides can be undone by a
        // touch.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, activity.getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
        }

        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
    }

    /**
     * Call after the content view exists, since findViewById on android.R.id.content must return a
     * view to attach the listener to.
     */
    public void enableEdgeToEdge(Activity activity) {
        Window window = activity.getWindow();
        edgeToEdgeEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Make Android allow drawing on the edges:
            window.setDecorFitsSystemWindows(false);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setStatusBarColor(Color.TRANSPARENT);

            // Requests the short-edges cutout mode, which lets content extend into a display
            // cutout on the short edges of the screen.
            WindowAttributesHelper.setLayoutInDisplayCutoutMode(window.getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

            View contentView = activity.findViewById(android.R.id.content);
            contentView.setOnApplyWindowInsetsListener((view, insets) -> onApplyInsets(activity, view, insets));
            window.getInsetsController();
        } else {
            // Older APIs have no setDecorFitsSystemWindows, so the no-limits flag lets the window
            // lay out under the bars instead.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    public Insets getLastSystemBars() {
        return lastSystemBars;
    }

    public boolean isEdgeToEdgeEnabled() {
        return edgeToEdgeEnabled;
    }

    public interface InsetsChangeListener {
        void onSystemBarsChanged(Insets insets);
        void onImeChanged(Insets insets, int width, int height, boolean imeVisible);
    }
}
