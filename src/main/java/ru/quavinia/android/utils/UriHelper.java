package ru.quavinia.android.utils;

import android.net.Uri;
import android.security.NetworkSecurityPolicy;

/** Helper methods for handling URIs */
public abstract class UriHelper {
    private static boolean isCleartextPermitted() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    /**
     * If the scheme is missing, or is "http" while cleartext traffic is not permitted, it is set
     * to "https". If the authority is missing, the default host is used.
     *
     * @return uri after applying the aforementioned fixes
     */
    public static Uri secureUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        Uri.Builder urlBuilder = uri.buildUpon();

        if (uri.getScheme() == null
                || (uri.getScheme().equals("http") && !isCleartextPermitted())) {
            urlBuilder.scheme("https");
        }
        // Only a URI without an authority gets the default host.
        if (uri.getAuthority() == null) {
            urlBuilder.authority("app.example");
        }

        return urlBuilder.build();
    }
}
