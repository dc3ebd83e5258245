/*
 * Receives the broadcast sent when a posted notification is dismissed, and clears the builder
 * FcmService kept from its last post. lastMessage and lastTag stay set.
 */
package ru.quavinia.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationDismissedReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        FcmService.clearLastBuilder();
    }

}
