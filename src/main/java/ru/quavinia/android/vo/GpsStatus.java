package ru.quavinia.android.vo;

/** What LocationLiveData reports with each value. */
public enum GpsStatus {
    ENABLED, DISABLED, ERROR, ERROR_AFTER_TIMER
}
