package ru.quavinia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import ru.quavinia.android.R;
import ru.quavinia.android.utils.AppPreferences;

/** The debug panel: shows the base URL, reloads it, or reports a new one that was typed in. */
public class AppDebugHelper {

    /** Told the URL typed into the panel when its apply action is chosen. */
    public interface DebugPanelListener {
        void onBaseUrlChanged(String url);
    }

    private static final AppDebugHelper INSTANCE = new AppDebugHelper();

    public static AppDebugHelper getInstance() {
        return INSTANCE;
    }

    public void showDebugPanel(Context context, Runnable reload, DebugPanelListener listener, Activity activity) {
        EditText baseUrl = new EditText(activity);
        baseUrl.setText(AppPreferences.getInstance().getBaseUrl());
        new AlertDialog.Builder(activity)
                .setTitle(context.getString(R.string.debug_panel))
                .setView(baseUrl)
                .setPositiveButton(R.string.reload, (dialog, which) -> reload.run())
                .setNeutralButton(R.string.apply, (dialog, which) -> listener.onBaseUrlChanged(baseUrl.getText().toString()))
                .show();
    }
}
