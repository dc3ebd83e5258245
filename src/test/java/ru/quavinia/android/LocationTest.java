/*
 * Checks the location bridge calls: what onLocationGet answers for each permission and settings
 * state, and how permission and settings results answer the callback that is waiting. The shadow
 * LocationManager switches the device's location on and off, and isLocationEnabled reads it
 * through LocationManagerCompat.
 */
package ru.quavinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;

public class LocationTest extends AppTestBase {

    private void setLocationEnabled(boolean enabled) {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    @Test
    public void locationGetAnswersPermissionSettingsOrTheLiveDataError() {
        String denied = call("onLocationGet", "{}");
        // With no permission and no request made yet, the answer says not granted and that the
        // rationale should be shown.
        assertTrue(denied, denied.contains("\"permissionGranted\":false") && denied.contains("\"shouldShowRequestPermission\":true"));
        // Coarse permission alone is enough for granted to be true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocationEnabled(false);
        String off = call("onLocationGet", "{}");
        assertTrue(off, off.contains("\"settingsEnabled\":false") && off.contains("\"permissionGranted\":true"));
        setLocationEnabled(true);
        // With permission held and location on, the call goes on to the location request, and its
        // options object carries the timeout, age and accuracy values.
        String callbackId = post("onLocationGet", "{\"options\":{\"timeout\":1000,\"age\":500,\"accuracy\":true}}");
        // The answer carries the name of the GpsStatus ERROR value.
        assertTrue(answer(callbackId).contains("\"error\":\"ERROR\""));
        // A canceled result for request code 9 still leaves an error answer for the same callback.
        shadowOf(activity).callOnActivityResult(9, Activity.RESULT_CANCELED, null);
        assertTrue(answer(callbackId).contains("\"error\""));
    }

    @Test
    public void permissionResultAnswersTheWaitingCallback() {
        String callbackId = post("onLocationRequestPermission", "{}");
        // Location permission requests use request code 5.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Once a request has been made, the rationale flag turns false.
        assertTrue(call("onLocationGet", "{}").contains("\"shouldShowRequestPermission\":false"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result for code 5 answers the callback that was posted before it.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(answer(callbackId).contains("\"granted\":true"));
    }

    @Test
    public void settingsResultAnswersWhetherLocationIsOn() {
        setLocationEnabled(false);
        String callbackId = post("onLocationRequestSettings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        setLocationEnabled(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Location was off when the settings opened and on when the user came back, so the answer
        // follows the state on return, whatever the result code.
        assertTrue(answer(callbackId).contains("\"granted\":true"));
    }
}
