package ru.quavinia.android.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mediaOn's observer: a changed MediaStore item whose mime type starts with the page's filter is
 * sent to the page as the event that registerMediaObserver names.
 */
class AppWebActivity$10$2 extends ContentObserver {
    final AppWebActivity$10 this$1;
    final String filter;
    String eventName;

    AppWebActivity$10$2(AppWebActivity$10 listener, String filter) {
        super(new Handler(Looper.getMainLooper()));
        this.this$1 = listener;
        this.filter = filter;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        AppWebActivity activity = this.this$1.this$0;
        if (uri == null) {
            return;
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String mimeType = cursor.getString(1);
            if (filter != null && (mimeType == null || !mimeType.startsWith(filter))) {
                return;
            }
            JSONObject change = new JSONObject().put("id", cursor.getLong(0)).put("uri", uri.toString()).put("mimeType", mimeType);
            AppWebActivity.dispatchEventObject(activity, eventName, change.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
