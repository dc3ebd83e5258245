/*
 * Carries every value that FcmService.showNotificationWithIcon needs and calls it once in run, so
 * that building and posting the notification happens wherever this runnable is executed.
 */
package notifications;

import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.quavinia.android.fcm.FcmService;

/** Loads a notification's large icon off the main thread, then posts the notification. */
public class ImageLoadRunnable implements Runnable {

    /**
     * The fields are final and passed through unchanged, in the same order as the static method's
     * parameters; none of them is read or checked here.
     */
    private final String iconPath;
    private final NotificationCompat.Builder builder;
    private final Context context;
    private final String channelId;
    private final Map data;
    private final Uri sound;
    private final RemoteMessage remoteMessage;
    private final String notifTag;

    public ImageLoadRunnable(String iconPath, NotificationCompat.Builder builder, Context context, String channelId,
                             Map data, Uri sound, RemoteMessage remoteMessage, String notifTag) {
        this.iconPath = iconPath;
        this.builder = builder;
        this.context = context;
        this.channelId = channelId;
        this.data = data;
        this.sound = sound;
        this.remoteMessage = remoteMessage;
        this.notifTag = notifTag;
    }

    @Override
    public void run() {
        FcmService.showNotificationWithIcon(iconPath, builder, context, channelId, data, sound, remoteMessage, notifTag);
    }
}
