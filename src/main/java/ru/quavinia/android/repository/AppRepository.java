package ru.quavinia.android.repository;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.HostsApi;

/** Keeps the hosts that FCM sends; the base URL follows the kept host. */
public class AppRepository {

    public void updateHosts(HostsApi hosts) {
        AppPreferences.getInstance().setHost(hosts.getHost());
    }
}
