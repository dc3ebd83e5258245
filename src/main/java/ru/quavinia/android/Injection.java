package ru.quavinia.android;

import ru.quavinia.android.repository.AppRepository;

/** Hands out the app's shared objects. */
public class Injection {

    private static final AppRepository REPOSITORY = new AppRepository();

    public static AppRepository provideRepository() {
        return REPOSITORY;
    }
}
