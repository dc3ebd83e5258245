/*
 * Builds a RemoteMessage from an incoming broadcast's extras and logs whether it has a
 * notification part. It then passes the message to FcmService.handleBroadcastMessage, which either
 * updates hosts or posts a notification, and finally aborts the broadcast.
 */
package ru.quavinia.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class FcmBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = FcmBroadcastReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "------------> onReceive() FcmBroadcastReceiver");

        RemoteMessage remoteMessage = new RemoteMessage(intent.getExtras());

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "-----------> remoteMessage: " + remoteMessage.getNotification().getTitle());
        } else {
            Log.e(TAG, "-----------> remoteMessage.getNotification() is null !");
        }

        // Only the dispatch depends on context; logging and building the message happen even when
        // it is null.
        if (context != null) {
            FcmService.handleBroadcastMessage(remoteMessage, context);
        }

        // abortBroadcast has an effect only for an ordered broadcast, where it keeps
        // lower-priority receivers from getting this one.
        abortBroadcast();

    }

}
