/*
 * Static helpers for runtime permissions. One method requests, in a single batch, only those
 * permissions that are supported on this SDK level and currently denied. Others check a result
 * array and whether a rationale should be shown.
 */
package ru.quavinia.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities used to simplify the access to Permissions related APIs.
 */

@SuppressLint("InlinedApi")
public abstract class PermissionUtils {

    /**
     * Permissions missing from this map count as supported on every SDK level.
     */
    private static final Map<String, Integer> minSdkByPermission = new HashMap<>(1);

    static {
        minSdkByPermission.put(Manifest.permission.READ_EXTERNAL_STORAGE, Build.VERSION_CODES.JELLY_BEAN);
    }


    /**
     * Returns true when nothing needs requesting, and false after a request is sent; the outcome
     * then arrives in the activity's permission result callback with requestCode. An unsupported
     * permission is skipped, so it never blocks a true result.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, int requestCode, String... permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionSupported(permission)
                    && ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(permission);
            }
        }
        if (permissionsToRequest.size() > 0) {
            activity.requestPermissions(
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
            return false;
        }
        return true;
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty array, as an interrupted request delivers, gives false. Example: {GRANTED,
        // DENIED} gives false, and {GRANTED} gives true.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= (result == PackageManager.PERMISSION_GRANTED);
        }
        return allGranted;
    }

    private static boolean isPermissionSupported(String permission) {
        Integer minSdk = minSdkByPermission.get(permission);
        return minSdk == null || Build.VERSION.SDK_INT >= minSdk;
    }

    /**
     * True as soon as any one permission needs a rationale.
     */
    public static boolean shouldShowRequestPermission(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

}
