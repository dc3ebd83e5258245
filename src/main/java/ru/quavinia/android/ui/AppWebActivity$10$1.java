package ru.quavinia.android.ui;

import android.net.Uri;

import ru.quavinia.android.Injection;
import ru.quavinia.android.vo.HostsApi;

/** The debug panel's apply action: keeps the typed URL's host and loads the new base URL. */
class AppWebActivity$10$1 implements AppDebugHelper.DebugPanelListener {
    final AppWebActivity$10 this$1;

    AppWebActivity$10$1(AppWebActivity$10 listener) {
        this.this$1 = listener;
    }

    @Override
    public void onBaseUrlChanged(String url) {
        Injection.provideRepository().updateHosts(new HostsApi(Uri.parse(url).getAuthority()));
        AppWebActivity activity = this.this$1.this$0;
        AppWebActivity.getWebView(activity).loadUrl(activity.getBaseUrl());
    }
}
