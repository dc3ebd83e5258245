/*
 * Turns incoming push messages into system notifications, or into host-list updates when the data
 * asks for that. Both entry points, onMessageReceived and handleBroadcastMessage, first try
 * handleHostsMessage and otherwise call sendNotification. sendNotification reads title, body, tag,
 * image and badge count from the notification part, or from the data map when that part is absent.
 * With an image URL the builder goes to a background task; otherwise it goes straight to
 * postNotification. postNotification skips message IDs already recorded in AppPreferences, creates
 * the channel on Oreo and later, posts, and keeps the last builder, message and tag in static
 * fields.
 */
package ru.quavinia.android.fcm;

import notifications.OreoChannelHelper;
import notifications.ImageLoadRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.ForwardingCollection;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.Injection;
import ru.quavinia.android.R;
import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.network.CookieUtil;
import ru.quavinia.android.vo.HostsApi;

public class FcmService extends FirebaseMessagingService {

    /**
     * Set by postNotification on every call, even for duplicates that are not shown.
     * clearLastBuilder resets only lastBuilder.
     */
    public static NotificationCompat.Builder lastBuilder;
    public static RemoteMessage lastMessage;
    public static String lastTag;

    /**
     * Matches against the IDs stored after successful posts, ignoring case. A null stored
     * collection, or a null messageId, counts as not sent.
     */
    private static boolean isNotificationSent(String messageId) {
        ForwardingCollection<String> sentMessageIds = AppPreferences.getInstance().getSentMessageIds();
        if (sentMessageIds != null) {
            for (String next : sentMessageIds) {
                if (next.equalsIgnoreCase(messageId)) return true;
            }
        }
        return false;
    }

    /**
     * Must run off the main thread, because Picasso's get() blocks until the image is fetched.
     */
    private static void loadLargeIconAndNotify(String iconPath, final NotificationCompat.Builder notificationBuilder, final Context context,
                                               final String channelId, final Map data, final Uri soundUri, final RemoteMessage remoteMessage, final String notifTag) {
        try {
            final Bitmap loadedIcon = Picasso.get().load(Uri.parse(iconPath)).get();
            if (loadedIcon != null) {
                // Crops the centre square using the shorter side. For example, 300x200 gives x =
                // round(150 - 100) = 50 and a 200x200 crop, while 300x400 gives y = round(200 -
                // 150) = 50 and a 300x300 crop.
                final Bitmap cropedImg = loadedIcon.getWidth() > loadedIcon.getHeight() ? Bitmap.createBitmap(loadedIcon, Math.round(loadedIcon.getWidth() * 0.5f - loadedIcon.getHeight() * 0.5f), 0, loadedIcon.getHeight(), loadedIcon.getHeight()) : Bitmap.createBitmap(loadedIcon, 0, Math.round(loadedIcon.getHeight() * 0.5f - loadedIcon.getWidth() * 0.5f), loadedIcon.getWidth(), loadedIcon.getWidth());
                notificationBuilder.setLargeIcon(cropedImg);
            }
            Log.d("FcmService", "------------> notificationBuilder.setStyle()");
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
            postNotification(notificationBuilder, context, channelId, data, soundUri, remoteMessage, notifTag, true);
        } catch (Exception exception) {
            Log.e("FcmService", "--------------> sendNotification().exception #1 = " + exception.getMessage());
            exception.printStackTrace();
            postNotification(notificationBuilder, context, channelId, data, soundUri, remoteMessage, notifTag, true);
        }
    }

    /**
     * Same routing as onMessageReceived, for messages that FcmBroadcastReceiver delivers with the
     * context it received.
     */
    public static void handleBroadcastMessage(RemoteMessage remoteMessage, Context context) {
        Log.d("FcmService", "----------------> onBroadcastMessageReceived() FcmService");
        FirebaseCrashlytics.getInstance().log("4 ) FcmService: onMessageReceived");
        // if it is for hosts
        if (!handleHostsMessage(remoteMessage)) {
            sendNotification(remoteMessage, context);
        }
    }

    /**
     * Each call handles one message. The tap intent carries the message ID and every data entry,
     * and the content comes from the notification part or from data keys. The count is raised to
     * at least 1 and used both for the notification number and the launcher badge.
     */
    public static void sendNotification(RemoteMessage remoteMessage, Context context) {
        Log.d("FcmService", "--------------> sendNotification() FcmService");

        Log.d("FcmService", "--------------> ... sending notification ...");

        String myMessageId = remoteMessage.getMessageId();

        // get other fields

        Map<String, String> data = remoteMessage.getData();

        Intent notificationIntent = new Intent(context, AppWebActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("message_id", myMessageId);

        int badgeValue = -1;

        if (data != null && !data.isEmpty()) {
            Log.d("FcmService", "----------> foreach data:");
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Log.d("FcmService", "----------> key = " + entry.getKey() + " | value = " + entry.getValue());
                // Each data entry becomes a string extra under its own key, so a data key named
                // message_id replaces the extra put above.
                notificationIntent.putExtra(entry.getKey(), entry.getValue());
            }
            if (data.containsKey("uri")) {
                // A uri entry is also set as the intent's data, besides being copied as an extra.
                notificationIntent.setData(Uri.parse(data.get("uri")));
            }

        } else {
            Log.e("FcmService", "----------> data is empty !");
        }

        // The request code comes from the message id, so each message gets its own PendingIntent
        // and FLAG_UPDATE_CURRENT leaves the extras of earlier notifications still shown as they are.
        PendingIntent contentIntent = PendingIntent.getActivity(context, String.valueOf(myMessageId).hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title;
        String body;
        String imageUrl;
        String notifTag;

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.d("FcmService", "----------> payload.notification is not null !");
            title = notification.getTitle();
            body = notification.getBody();
            notifTag = notification.getTag();
            Log.d("FcmService", "--------> notification.getImageUrl() = " + notification.getImageUrl());
            // A missing image becomes "" here but null in the data branch. TextUtils.isEmpty below
            // treats both as no image.
            imageUrl = notification.getImageUrl() != null ? notification.getImageUrl().toString() : "";
            if (notification.getNotificationCount() != null) {
                badgeValue = notification.getNotificationCount();
            }
        } else {
            // Without a notification part, the data keys title, body, tag, image, badge and
            // notification_count supply the content.
            Log.e("FcmService", "---------> payload.notification is null !");

            // notification = null ...
            // so we have to extract title, body, icon from data
            Map<String, String> notificationDataMap = remoteMessage.getData();

            Log.d("FcmService", "----------> notificationDataMap:");

            title = notificationDataMap.get("title");
            body = notificationDataMap.get("body");
            notifTag = notificationDataMap.get("tag");
            Log.d("FcmService", "--------> notificationDataMap.get(imageUrl) = " + notificationDataMap.get("imageUrl"));
            imageUrl = notificationDataMap.get("image");
            String badgeString = notificationDataMap.get("badge");
            if (badgeString != null && !TextUtils.isEmpty(badgeString)) {
                badgeValue = Integer.parseInt(badgeString);
            }

            // notification count:
            String count = notificationDataMap.get("notification_count");
            if (count != null && !TextUtils.isEmpty(count)) {
                // Read after badge, so notification_count wins when both are present; for example,
                // badge "3" with notification_count "5" gives 5.
                badgeValue = Integer.parseInt(count);
            }

        }
        Log.d("FcmService", "------------> notifCount = " + badgeValue);
        // The same channel ID is used by the builder and by the channel that postNotification
        // creates.
        String channelId = context.getString(R.string.default_notification_channel_id);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_palette_favorite_24px)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setColorized(true)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(contentIntent);

        // Every notification shares one dismiss intent, with request code 1, which sends
        // NotificationDismissedReceiver a broadcast when the user swipes it away.
        PendingIntent dismissIntent = createDismissIntent(context, 1);
        notificationBuilder.setDeleteIntent(dismissIntent);

        // Messages with the same tag are grouped together.
        if (!TextUtils.isEmpty(notifTag)) {
            notificationBuilder.setGroup(notifTag);
        }

        // Anything below 1, including the default -1 when no count was given, becomes 1; for
        // example, a count of 0 shows as 1.
        if (badgeValue < 1) {
            badgeValue = 1;// reinitilize
        }
        notificationBuilder.setNumber(badgeValue);
        Log.d("FcmService", "------------> notifCount (after reinitilize) = " + badgeValue);
        ShortcutBadger.applyCount(context, badgeValue);

        // add top icon
        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl.contains("http://")) {
                imageUrl = imageUrl.replace("http://", "https://");
            }
            try {
                URI uri = new URI(imageUrl);
                String iconPathUrl;
                if (uri.isAbsolute()) {
                    iconPathUrl = imageUrl;
                } else {
                    // A relative path such as /img/a.png is appended to the fixed https host.
                    iconPathUrl = "https://app-host.example" + imageUrl;
                }

                Log.d("FcmService", "------------> largeIconPath =" + imageUrl);
                Log.d("FcmService", "--------------> iconPathUrl =" + iconPathUrl);

                // On this branch nothing is posted here; the task gets everything it needs to post
                // later on the background executor.
                AppExecutors.getInstance().backgroundExecutor().execute(new ImageLoadRunnable(iconPathUrl, notificationBuilder, context, channelId, data, sound, remoteMessage, notifTag));

            } catch (URISyntaxException e) {
                e.printStackTrace();
                Log.e("FcmService", "--------------> sendNotification().exception #2 = " + e.getMessage());
                // A malformed image URL still posts the notification, just without an icon.
                postNotification(notificationBuilder, context, channelId, data, sound, remoteMessage, notifTag, true);
            }
        } else {
            Log.e("FcmService", "----------------> notification.getIcon() is null !");
            postNotification(notificationBuilder, context, channelId, data, sound, remoteMessage, notifTag, true);
        }
    }

    /**
     * Public entry to the blocking icon load, for code already on a background thread.
     */
    public static void showNotificationWithIcon(String iconPath, NotificationCompat.Builder notificationBuilder, Context context, String channelId, Map data, Uri sound, RemoteMessage remoteMessage, String notifTag) {
        loadLargeIconAndNotify(iconPath, notificationBuilder, context, channelId, data, sound, remoteMessage, notifTag);
    }

    private static void postNotification(NotificationCompat.Builder notificationBuilder, Context context, String channelId, Map data, Uri sound, RemoteMessage remoteMessage, String notifTag, boolean displayNotification) {
        String messageId = remoteMessage.getMessageId();
        // Duplicate delivery is checked by message ID, so a message reaching here by both the
        // broadcast and the service path is shown once.
        boolean isNotifAlreadySent = FcmService.isNotificationSent(messageId);

        if (!displayNotification) {
            // dont display notification ...
            isNotifAlreadySent = false;
        }


        Log.d("FcmService", "------------> notifTag = " + notifTag);

        Log.d("FcmService", "------------------> buildNotification() messageId = " + messageId + " | isNotifAlreadySent = " + isNotifAlreadySent);

        FcmService.lastBuilder = notificationBuilder;
        FcmService.lastMessage = remoteMessage;
        FcmService.lastTag = notifTag;

        // Built even when the post is then skipped.
        Notification notificationObject = notificationBuilder.build();

        if (!isNotifAlreadySent) {

            // set up Notification Channel for devices over Oreo+:
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        OreoChannelHelper.prepare();
                        String channelName = context.getString(R.string.auto_channel_notification_channel_name);
                        // Creating a channel that already exists keeps the user's settings such as
                        // importance, so this can run on every post.
                        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setShowBadge(true);
                        notificationManager.createNotificationChannel(channel);
                    }

                    // Uses id 1 with notifTag, so a newer message with the same tag, or with no
                    // tag, replaces the one already shown.
                    notificationManager.notify(notifTag, 1, notificationObject);

                    // notification has been sent, so remember its ID:
                    AppPreferences.getInstance().addSentMessageId(messageId);
                } catch (Exception pushException) {
                    // Failures go to Crashlytics with the device, data map and sound as custom
                    // keys instead of being rethrown.
                    FirebaseCrashlytics.getInstance().setCustomKey("device", Build.DEVICE);
                    FirebaseCrashlytics.getInstance().setCustomKey("data", String.valueOf(data));
                    FirebaseCrashlytics.getInstance().setCustomKey("push_sound", sound == null ? "_null_" : sound.toString());
                    FirebaseCrashlytics.getInstance().recordException(pushException);
                }

            }

        }
    }

    public static void clearLastBuilder() {
        FcmService.lastBuilder = null;
    }

    private static PendingIntent createDismissIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("com.my.app.notificationId", notificationId);
        // The request code equals notificationId, and the intent is immutable.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    // ----------
    // Handle hosts message:
    // ----------

    private static boolean handleHostsMessage(final RemoteMessage message) {
        final Map<String, String> data = message.getData();
        if (data != null) {
            String action = data.get("action");
            // An action of hosts consumes the message even if the hosts payload is empty or fails
            // to parse, so no notification is shown for it.
            if (action != null && action.equals("hosts")) {
                String hostsData = data.get("hosts");
                if (!TextUtils.isEmpty(hostsData)) {
                    try {
                        // Parses the JSON payload into HostsApi and hands it to the repository;
                        // parse errors are only logged.
                        HostsApi hosts = new Gson().fromJson(hostsData, HostsApi.class);
                        Injection.provideRepository().updateHosts(hosts);
                    } catch (Exception e) {
                        Log.e("FcmService", "--------------> handleHostsMessage().exception = " + e.getMessage(), e);
                    }
                }
                return true;
            }
        }
        return false;
    }


    // ----------
    // Overrides:
    // ----------

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Uses the service itself as the context for building and posting.
        Crashlytics.log(Log.INFO, "FcmService", "onMessageReceived");
        // if it is for hosts
        if (!handleHostsMessage(remoteMessage))
            FcmService.sendNotification(remoteMessage, this);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FcmService", "New token received");
        // The new token is not stored here; only the cookies are rebuilt from the saved
        // preferences.
        CookieUtil.updateCookies(AppPreferences.getInstance());
    }

}
