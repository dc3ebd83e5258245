package ru.quavinia.android;

import android.app.Application;

import ru.quavinia.android.utils.AppPreferences;

/** Gives AppPreferences its context before any activity, service or receiver runs. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }
}
