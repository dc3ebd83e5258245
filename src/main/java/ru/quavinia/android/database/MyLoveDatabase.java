/*
 * Holds one process-wide Room database over the file named by DATABASE_NAME: getInstance returns
 * the cached instance once it exists, and otherwise builds it under a class lock, dropping and
 * recreating tables when no migration matches the stored version.
 */
package ru.quavinia.android.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class MyLoveDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "gekko.db";

    /**
     * Returns the single database instance, creating it on first use.
     */
    public static MyLoveDatabase getInstance(final Context context) {
        return myLoveDatabase != null ? myLoveDatabase : constructDatabase(context.getApplicationContext());
    }

    /**
     * volatile lets the unlocked read in getInstance see an instance only after another thread has
     * fully published it.
     */
    private static volatile MyLoveDatabase myLoveDatabase = null;

    private static MyLoveDatabase constructDatabase(final Context appContext) {
        synchronized (MyLoveDatabase.class) {
            // Rechecked inside the lock so that two threads that both saw null in getInstance end
            // up sharing one instance.
            if (myLoveDatabase == null)
                myLoveDatabase = Room.databaseBuilder(appContext, MyLoveDatabase.class, DATABASE_NAME)
                        .fallbackToDestructiveMigration()
                        .build();
            return myLoveDatabase;
        }
    }

}
