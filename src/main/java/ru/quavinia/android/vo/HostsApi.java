package ru.quavinia.android.vo;

/** The "hosts" JSON of an FCM message with action "hosts": {"host": "name.example"}. */
public class HostsApi {

    private String host;

    public HostsApi(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
