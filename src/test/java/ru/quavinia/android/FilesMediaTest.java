/*
 * Drives the file, permission and media bridge calls through AppTestBase and checks the JavaScript
 * answer the page would get. The nested MediaProvider, registered under the authority "media",
 * serves a three-row files table so that media queries, paging, thumbnails and change
 * notifications have data to work on. Calls whose answer waits on a permission or settings result
 * are posted first and their callback is read afterwards with answer.
 */
package ru.quavinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class FilesMediaTest extends AppTestBase {

    /** MediaStore as a device holds it: one files table. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A null path gives an in-memory database, so each provider instance starts from the same
         * rows.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER)");
            // Two images and one video with rising date_added, so newest first puts b.png (200)
            // before a.jpg (100).
            db.execSQL("INSERT INTO files VALUES (1, 'a.jpg', 'image/jpeg', 10, 100), (2, 'b.png', 'image/png', 20, 200), (3, 'c.mp4', 'video/mp4', 30, 300)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = uri.getLastPathSegment();
            return id.matches("\\d+") ? db.query("files", projection, "_id = ?", new String[]{id}, null, null, null)
                    : db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id with no row, such as 99, throws FileNotFoundException, and the thumbnail check
            // below expects an error answer for it.
            if (!query(uri, null, null, null, null).moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // Every matched row gets the same freshly written 8×8 PNG from the cache directory,
            // opened read-only.
            File png = new File(getContext().getCacheDir(), "thumb.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PNG type, matching what openFile returns.
            return "image/png";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void filePermissionCheckRequestAndSettings() {
        assertTrue(call("fileSystemPermission", "{\"mode\":\"image\"}").contains("\"granted\":false"));
        // Posted rather than called because the answer only comes once the permission result
        // arrives.
        String requested = post("fileSystemRequestPermission", "{\"mode\":\"image\"}");
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 10 with result 0 (PERMISSION_GRANTED) answers the waiting callback.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        assertTrue(answer(requested).contains("\"granted\":true"));
        String settings = post("fileSystemRequestSettings", "{\"mode\":\"image\"}");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The result code is RESULT_CANCELED, yet the answer says granted, so the answer follows
        // the permission state on return and not the result code.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer(settings).contains("\"granted\":true"));
        // Once the permission is held, a request answers at once.
        assertTrue(call("fileSystemRequestPermission", "{\"mode\":\"image\"}").contains("\"granted\":true"));
    }

    @Test
    public void directoryAndFileReading() throws IOException {
        File dir = new File(activity.getCacheDir(), "docs");
        dir.mkdirs();
        Files.write(new File(dir, "note.txt").toPath(), "hello".getBytes());
        // The directory listing reports the 5-byte size of "hello".
        assertTrue(call("fileSystemReadDirectory", "{\"path\":\"" + dir + "\"}").contains("\"size\":5"));
        assertTrue(call("fileSystemReadDirectory", "{\"path\":\"/no/such\"}").contains("not found!"));
        String path = "{\"filename\":\"" + dir + "/note.txt\"}";
        // Opening a file answers with an event script that carries a callback id. The reads below
        // use index 0 for this file.
        assertTrue(call("openFile", path).contains("\"event\", \"cb"));
        // The first 3-byte chunk of "hello" is "hel". The next read gives the 2 bytes left, "lo",
        // and the one after that reports the end of the file.
        assertTrue(call("readFile", "{\"index\":\"0\",\"chunkSize\":3}").contains("\"hel\""));
        assertTrue(call("readFile", "{\"index\":\"0\",\"chunkSize\":3}").contains("\"lo\""));
        assertTrue(call("readFile", "{\"index\":\"0\"}").contains("End of file reached."));
        // No file was opened under index 7.
        assertTrue(call("readFile", "{\"index\":\"7\"}").contains("File '7' not found!"));
        assertTrue(call("closeFile", "{\"index\":\"0\"}").contains("\"success\":\"true\""));
        assertTrue(call("mediaConvertUrl", "{}").contains("fileConvert"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mediaQueriesPagesIdsAndThumbnails() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String first = call("mediaFiles", "{\"mimeType\":\"image/*\",\"limit\":1}");
        assertTrue(first, first.contains("\"name\":\"b.png\"") && !first.contains("a.jpg"));
        // The cursor {id 2, date 200} continues after b.png, so only a.jpg follows.
        String next = call("mediaFiles", "{\"mimeType\":\"image/*\",\"limit\":5,\"cursor\":{\"id\":2,\"date\":200}}");
        assertTrue(next, next.contains("a.jpg") && !next.contains("b.png"));
        assertTrue(call("mediaFiles", "{\"mimeType\":\"image/*\",\"order\":\"asc\"}").matches(".*a\\.jpg.*b\\.png.*"));
        assertTrue(call("mediaFilesById", "{\"ids\":[\"3\"]}").contains("\"mimeType\":\"video\\/mp4\""));
        // The provider serves a PNG, but the answer is a JPEG data URL, so the thumbnail is
        // re-encoded.
        assertTrue(call("mediaThumbnail", "{\"id\":1,\"width\":4,\"height\":4}").contains("data:image\\/jpeg;base64,"));
        assertTrue(call("mediaThumbnail", "{\"id\":99,\"width\":4,\"height\":4}").contains("\"error\""));
    }

    @Test
    public void mediaChangesMatchingTheFilterReachThePage() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Subscribes the event "photos" to image changes only.
        call("mediaOn", "{\"eventName\":\"photos\",\"filter\":\"image\"}");
        // Row 3 is the video, so this change does not match the filter and no script mentions the
        // event.
        activity.getContentResolver().notifyChange(Uri.parse("content://media/external/file/3"), null);
        idle();
        assertTrue(!js().contains("photos"));
        activity.getContentResolver().notifyChange(Uri.parse("content://media/external/file/2"), null);
        // Row 2 is b.png, which matches the filter; answer waits for a script containing the
        // quoted event name.
        assertTrue(answer("photos").contains("png"));
        call("mediaOff", "{\"eventName\":\"photos\"}");
        // After mediaOff, a change to an image row no longer reaches the page.
        activity.getContentResolver().notifyChange(Uri.parse("content://media/external/file/1"), null);
        idle();
        assertTrue(!js().contains("photos"));
    }
}
