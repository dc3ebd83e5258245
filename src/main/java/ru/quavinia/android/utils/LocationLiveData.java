/*
 * Exposes device location as LiveData of a GpsStatus and Location pair, driven by the fused
 * location provider. When an observer becomes active it checks location settings; on success it
 * requests updates on the main looper and starts a timeout timer, and on failure it either
 * launches the settings resolution dialog or posts ERROR. Each update refreshes a static cache
 * shared by all instances, cancels the timer and checks the fix against max_age, posting it,
 * restarting the timer or posting an error. The timer thread repeats that check once the timeout
 * elapses. Going inactive removes the updates and cancels the timer.
 */
package ru.quavinia.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Timer;
import java.util.TimerTask;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

public class LocationLiveData extends LiveData<Pair<GpsStatus, Location>> {
    private static Location lastLocation; // кэш для хранения последней полученной локации
    /**
     * Set only in the settings success callback, before the permission check; the error-posting
     * methods remove updates through it.
     */
    FusedLocationProviderClient fusedClient;
    private FusedLocationProviderClient locationClient = null;
    private final LocationRequest locationRequest;
    /**
     * -1 means no timer; it keeps that value when timeout is null or its getTimeout() is 0 or
     * less.
     */
    private long timerTimeout = -1;
    /**
     * Largest accepted fix age in milliseconds; 0 accepts any fix in handleLocation.
     */
    private long max_age = 0;
    private boolean highAccuracy = false;
    Timer locationTimer = null;
    private Activity activity;
    private Context context;

    /**
     * With a null timeout the request is low power, fixes of any age are accepted and no timer
     * runs. interval goes to setInterval in milliseconds.
     */
    public LocationLiveData(Activity activity, Context context, int interval, JsLoveApp.LocationTimeout timeout) {
        this.activity = activity;
        this.context = context;
        if (timeout != null) {
            max_age = timeout.getAge();
            if (timeout.getAccuracy() != null) {
                highAccuracy = timeout.getAccuracy();
            }
            if (timeout.getTimeout() > 0) {
                timerTimeout = timeout.getTimeout();
            }
        }
        Log.d("LocationLiveData", "-------> LocationLiveData() accuracy = " + highAccuracy);
        // Only an explicit true from getAccuracy() selects high accuracy; a null accuracy keeps
        // low power.
        int priority = highAccuracy ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_LOW_POWER;

        locationRequest = LocationRequest.create()
                .setPriority(priority)
                .setInterval(interval)
                .setFastestInterval(0);
        Log.d("LocationLiveData", "-----------> LocationLiveData() timerTimeout = " + timerTimeout);
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Reports ENABLED or DISABLED with the cached fix, which may be null or may come from
            // another instance because the cache is static.
            super.onLocationAvailability(locationAvailability);
            Log.d("LocationLiveData", "onLocationAvailability: " + locationAvailability.toString() + " | lastLocation = " + lastLocation);
            GpsStatus gpsStatus;
            if (locationAvailability.isLocationAvailable()) {
                gpsStatus = GpsStatus.ENABLED;
            } else {
                gpsStatus = GpsStatus.DISABLED;
            }
            postValue(Pair.create(gpsStatus, lastLocation));
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result without a location keeps the previous cache, so handleLocation then judges
            // that older fix.
            if (locationResult.getLastLocation() != null) {
                lastLocation = locationResult.getLastLocation();
            }
            Log.d("LocationLiveData", "onLocationResult: " + lastLocation);
            // The pending timer is cancelled before the age check, so a stale fix starts a fresh
            // full timeout rather than adding a second timer.
            cancelTimer();
            handleLocation();
        }
    };

    /**
     * Created lazily, so onInactive can remove updates even when the settings check never
     * succeeded.
     */
    private FusedLocationProviderClient getLocationClient() {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        return locationClient;
    }

    /**
     * A fresh fix is posted, and with max_age 0 any fix just received counts as fresh. A stale fix
     * with max_age > 0 starts a new timer. No fix posts an error and stops updates. Example: a fix
     * 3000 ms old is posted when max_age is 5000 but starts the timer when it is 2000.
     */
    private void handleLocation() {
        Log.d("LocationLiveData", "---------> handleLocation: " + lastLocation);
        if (lastLocation != null) {
            long locationAge = System.currentTimeMillis() - lastLocation.getTime();
            Log.d("LocationLiveData", "----------> locationAge = " + locationAge);
            Log.d("LocationLiveData", "--------------> max_age = " + max_age);
            if (max_age == 0 || locationAge <= max_age) {
                Log.d("LocationLiveData", "---------> return lastLocation");
                AppExecutors.getInstance().mainThread().execute(LocationLiveData.this::postLastLocation);
            } else {
                // A negative max_age reaches here and does nothing: no value is posted and no
                // timer starts.
                if (max_age > 0) {
                    Log.d("LocationLiveData", "---------> return NULL, lastLocation is too old");
                    startTimer();
                }
            }
        } else {
            Log.d("LocationLiveData", "---------> return NULL, lastLocation is null");
            AppExecutors.getInstance().mainThread().execute(LocationLiveData.this::postErrorAndStopUpdates);
        }
    }

    /**
     * Runs on the Timer's thread once the timeout elapses. Unlike handleLocation it has no special
     * case for max_age 0, so with 0 a fix older than 0 ms is neither posted nor timed again.
     * Example: max_age 5000 and timeout 10000 with a fix 7000 ms old restart the timer and check
     * again 10000 ms later.
     */
    private void checkLastLocationAfterTimeout() {
        if (lastLocation != null) {
            long locationAge = System.currentTimeMillis() - lastLocation.getTime();
            Log.d("LocationLiveData", "----------> locationAge = " + locationAge);
            Log.d("LocationLiveData", "--------------> max_age = " + max_age);
            if (locationAge <= max_age) {
                Log.d("LocationLiveData", "---------> return lastLocation");
                AppExecutors.getInstance().mainThread().execute(LocationLiveData.this::postLastLocationAfterTimer);
            } else {
                if (max_age > 0) {
                    Log.d("LocationLiveData", "---------> return NULL, lastLocation is too old");
                    startTimer();
                }
            }
        } else {
            Log.d("LocationLiveData", "---------> return NULL, lastLocation is null");
            // A separate status from ERROR lets observers tell a timeout with no fix apart from a
            // failure reported at once.
            AppExecutors.getInstance().mainThread().execute(LocationLiveData.this::postErrorAfterTimer);
        }
    }

    private void postLastLocation() {
        postValue(Pair.create(GpsStatus.ENABLED, lastLocation));
    }

    private void postErrorAndStopUpdates() {
        postValue(Pair.create(GpsStatus.ERROR, null));
        fusedClient.removeLocationUpdates(locationCallback);
    }

    private void postLastLocationAfterTimer() {
        postValue(Pair.create(GpsStatus.ENABLED, lastLocation));
    }

    private void postErrorAfterTimer() {
        postValue(Pair.create(GpsStatus.ERROR_AFTER_TIMER, null));
        fusedClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Synchronized with cancelTimer because it is called both from the main thread and from the
     * timer's own thread.
     */
    private synchronized void startTimer() {
        // The delay is the timeout in milliseconds, counted from the moment this is called. A
        // previous timer is cancelled first, so its thread ends.
        cancelTimer();
        if (timerTimeout > -1) {
            Log.d("LocationLiveData", "------------> start location timer");
            locationTimer = new Timer();
            locationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("LocationLiveData", "---------> gps: setError from Timer");
                    checkLastLocationAfterTimeout();
                }
            }, timerTimeout);
        }
    }

    private synchronized void cancelTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    /**
     * Runs when the first observer becomes active. Listeners bound to the activity are removed by
     * the Tasks API when that activity stops.
     */
    @Override
    protected void onActive() {
        super.onActive();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Проверяем включена ли геолокация
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d("LocationLiveData", "onSuccess");
                fusedClient = getLocationClient();
                // Either fine or coarse permission is enough. With neither, the method returns
                // before requesting updates or starting the timer, and nothing is posted.
                if (ContextCompat.checkSelfPermission(LocationLiveData.this.context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(LocationLiveData.this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    Log.e("LocationLiveData", "-------------> ACCESS_LOCATION permission error ! < return");
                    return;
                }
                Log.d("LocationLiveData", "--------> requestLocationUpdates()");
                    // Callbacks arrive on the main looper, so the result handling runs on the main
                    // thread.
                    fusedClient.requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            Looper.getMainLooper()
                    );
                // запускаем таймер после запроса. Таймаут с момента запроса есть
                Log.d("LocationLiveData", "-----------> locationTimeout #2 = " + timerTimeout);
                startTimer();
            }
        });

        task.addOnFailureListener(activity, new OnFailureListener() {
            private void reportError() {
                postValue(Pair.create(GpsStatus.ERROR, null));
            }
            private void reportErrorAfterResolution() {
                postValue(Pair.create(GpsStatus.ERROR, null));
            }
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("LocationLiveData", "------------> onFailure: e = " + e.getMessage() + " | e = " + e);
                Log.d("LocationLiveData", "---------> gps: setError from FailureListener");
                // A resolvable failure opens the system dialog to change location settings; its
                // outcome returns to the activity's result callback with
                // REQUEST_LOCATION_RESOLUTION, and nothing is posted here in that case.
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException)e;
                    try {
                        resolvable.startResolutionForResult(
                                activity,
                                AppWebActivity.REQUEST_LOCATION_RESOLUTION);

                    } catch (IntentSender.SendIntentException sendEx) {
                        Log.e("LocationLiveData", "Error starting resolution for result", sendEx);
                        // Posts the same ERROR value as reportError when the dialog cannot be
                        // started.
                        AppExecutors.getInstance().mainThread().execute(this::reportErrorAfterResolution);
                    }
                } else {
                    AppExecutors.getInstance().mainThread().execute(this::reportError);
                }
            }
        });

        Log.d("LocationLiveData", "onActive: ");
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        // Removal goes through getLocationClient, not fusedClient, so it works even when onSuccess
        // never assigned fusedClient.
        getLocationClient().removeLocationUpdates(locationCallback);
        cancelTimer();
        Log.d("LocationLiveData", "onInactive: ");
    }
}
