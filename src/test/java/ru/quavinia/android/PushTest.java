/*
 * Exercises FcmService and the push bridge calls. A message is delivered either straight to
 * handleIntent or as an ordered broadcast, and the tests then read the shadow NotificationManager,
 * the intents saved in pending intents and the last page script. The cases cover skipping repeated
 * message ids, tap and delete intents, badge numbers, square large icons, host changes, cookies on
 * a token refresh, permission jobs and launcher badges.
 */
package ru.quavinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import ru.quavinia.android.fcm.FcmService;
import ru.quavinia.android.utils.AppPreferences;

public class PushTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers an FCM message as the SDK does; extras are "key", "value" pairs. */
    private void deliver(String... extras) {
        // The RECEIVE action with a sender extra shapes the intent like an FCM delivery, and each
        // pair passed in becomes a string extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567890");
        // The number of extras must be even. An odd count reads past the end of the array and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Each delivery builds a new service, so only state kept outside the instance, such as
        // preferences and static fields, carries over between deliveries.
        Robolectric.buildService(FcmService.class).create().get().handleIntent(intent);
        idle();
    }

    @Test
    public void dataMessageIsPostedOnceWithItsTapAndDeleteIntents() {
        // Registering pushTap as a service callback makes a notification tap reach the page as a
        // pushTap event.
        post("initWebview", "{\"startUrl\":\"https://app.example\",\"serviceCallbacks\":[\"pushTap\"]}");
        // The tag "news" with id 1 identifies the notification, and badge 3 and notification_count
        // 5 are both given.
        deliver("google.message_id", "m1", "title", "Hello", "body", "World", "tag", "news", "badge", "3", "notification_count", "5", "uri", "https://app.example/news");
        Notification notification = shadowOf(notifications()).getNotification("news", 1);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        // The number comes from notification_count (5), not from badge (3).
        assertEquals(5, notification.number);
        assertEquals("default", notification.getChannelId());
        assertTrue(AppPreferences.getInstance().getSentMessageIds().contains("m1"));
        notifications().cancelAll();
        // This id differs from m1 only in letter case, and no notification is posted for it, even
        // though cancelAll cleared the first one.
        deliver("google.message_id", "M1", "title", "Again");
        assertEquals(0, shadowOf(notifications()).size());
        // A tap is simulated by handing the content PendingIntent's saved intent to the running
        // activity: it loads the message's uri and sends pushTap with message_id m1.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        idle();
        assertEquals("https://app.example/news", shadowOf(webView).getLastLoadedUrl());
        assertTrue(js().contains("\"pushTap\"") && js().contains("\"message_id\":\"m1\""));
        // The delete intent arrives as a broadcast, and after it FcmService.lastBuilder is null.
        activity.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
        idle();
        assertNull(FcmService.lastBuilder);
        deliver("google.message_id", "m4", "title", "A", "tag", "a");
        deliver("google.message_id", "m5", "title", "B", "tag", "b");
        Notification older = shadowOf(notifications()).getNotification("a", 1);
        // Each notification's tap intent keeps its own message_id, so the later m5 does not
        // overwrite m4's.
        assertEquals("m4", shadowOf(older.contentIntent).getSavedIntent().getStringExtra("message_id"));
    }

    @Test
    public void badgeBelowOneIsRaisedAndNotificationPartWins() {
        // gcm.n.e "1" marks a notification message. The gcm.n.* extras form the notification part,
        // while the plain title and badge are data.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m2")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Part").putExtra("gcm.n.tag", "t2").putExtra("title", "Data").putExtra("badge", "0");
        // Lets the ordered broadcast reach the receiver that requires this permission.
        shadowOf(activity.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        activity.sendOrderedBroadcast(intent, null);
        idle();
        Notification notification = shadowOf(notifications()).getNotification("t2", 1);
        assertEquals("Part", notification.extras.getString(Notification.EXTRA_TITLE));
        // The title from the notification part wins over the data title, and badge 0 is raised to
        // 1.
        assertEquals(1, notification.number);
        // pushNotifClose cancels by tag.
        post("pushNotifClose", "{\"tag\":\"t2\"}");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void imageBecomesASquareLargeIcon() throws Exception {
        File png = new File(activity.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image arrives as a file URI to a 40×20 PNG.
        deliver("google.message_id", "m3", "title", "Pic", "image", "file://" + png);
        // The image is loaded off the main thread, so this polls up to 100 × 50 ms = 5 s for the
        // notification.
        for (int i = 0; i < 100 && shadowOf(notifications()).size() == 0; i++) {
            Thread.sleep(50);
        }
        Icon icon = shadowOf(notifications()).getAllNotifications().get(0).getLargeIcon();
        assertEquals(20, icon.getBitmap().getWidth());
        // The large icon is cropped to a square of the shorter side: 40×20 becomes 20×20.
        assertEquals(20, icon.getBitmap().getHeight());
    }

    @Test
    public void hostsMessageMovesTheBaseUrlWithoutNotification() {
        // A hosts message without a hosts extra leaves the host as it is. The next message sets
        // new.example, and neither posts a notification.
        deliver("google.message_id", "h0", "action", "hosts");
        deliver("google.message_id", "h1", "action", "hosts", "hosts", "{\"host\":\"new.example\"}");
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("https://new.example", Robolectric.buildActivity(ru.quavinia.android.ui.AppWebActivity.class).setup().get().getBaseUrl());
    }

    @Test
    public void newTokenWritesKeptCookies() {
        // Cookies are kept as "a=1; b=2". Splitting on ";" and trimming gives "session=abc" and
        // "lang=ru".
        AppPreferences.getInstance().setCookies("session=abc; lang=ru");
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token");
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("lang=ru"));
    }

    @Test
    public void pushPermissionJobs() {
        // Without a token, the answer has a null token.
        assertTrue(call("onPushPermission", "{}").contains("\"token\":null"));
        String requested = post("onPushRequestPermission", "{}");
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED for code 12, and the answer still carries a null token.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertTrue(answer(requested).contains("\"token\":null"));
        String settings = post("onPushRequestSettings", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The answer for the notification settings comes on return, even with RESULT_CANCELED as
        // the result code.
        assertTrue(answer(settings).contains("\"granted\":true"));
        assertTrue(call("onPushResetPermission", "{}").contains("\"status\":\"success\""));
    }

    @Test
    public void updatePushBadgeReachesTheLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher";
        home.activityInfo.name = "launcher.Home";
        // A home activity that also resolves BADGE_COUNT_UPDATE lets the badge path find a
        // launcher that takes the broadcast.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
        post("updatePushBadge", "{\"counter\":7}");
        Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        // The first broadcast carries the counter as badge_count 7.
        assertEquals(7, badge.getIntExtra("badge_count", 0));
    }
}
