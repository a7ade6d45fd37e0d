/*
 * Static helpers that stand in for the device around the app under Robolectric. bindSpiceService
 * is called before an activity is built: it registers the spice service's binder for bindService
 * and installs a fresh MediaProvider. addDevicePhoto inserts through the content resolver, which
 * lands in MediaProvider.insert, then reads the new file back from the provider's static map and
 * writes a JPEG there. The map is therefore state shared between the provider and these helpers.
 * idleUntil is the polling loop that every test uses to let the main looper and background network
 * threads make progress.
 */
package pl.melvodex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.melvodex.android.backend.service.MelvoDexSpiceService;
import pl.melvodex.android.backend.service.PhotoUploadService;

/**
 * The host's part that Android itself would do and Robolectric does not: the RoboSpice service
 * binding, started services and a MediaStore provider.
 */
public final class TestHost {

    /**
     * Never instantiated; every member is static.
     */
    private TestHost() {
    }

    /** Hands RoboSpice's SpiceManager the binder of a created MelvoDexSpiceService. */
    public static void bindSpiceService() {
        // Without this registration, bindService for this component would not return the created
        // service's binder to the app.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MelvoDexSpiceService.class);
        MelvoDexSpiceService service = Robolectric.buildService(MelvoDexSpiceService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MelvoDexSpiceService.class), service.onBind(intent));
        // Android tells a client nothing when it unbinds itself.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each bind also resets the media folder and file map, so photos from an earlier test are
        // not listed.
        MediaProvider.install();
    }

    /** Runs the PhotoUploadService that the app started, as Android would. */
    public static boolean runStartedUploadService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !PhotoUploadService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        if (intent == null) {
            return false;
        }
        Robolectric.buildService(PhotoUploadService.class, intent).create().startCommand(0, 1);
        return true;
    }

    /** Idles the main looper until the condition holds; fails after thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the work waited on runs on real background
        // threads that looper idling does not advance.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Runs every task posted to the main looper so far, including callbacks that
            // background threads posted while the loop slept.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads such as network requests a moment to run before the
                // condition is checked again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After the condition holds, one more idle flushes tasks it triggered. With a condition
        // that is already true, the call amounts to this single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the launcher's first list has answered (rows, empty or error screen), as a user
     * does before tapping a tab; a later answer would replace the tab's screen.
     */
    public static void awaitFirstList(Activity main) {
        // A missing loading view counts as answered, as does a hidden one.
        idleUntil(() -> main.findViewById(R.id.llLoading) == null
                || main.findViewById(R.id.llLoading).getVisibility() != android.view.View.VISIBLE);
    }

    /**
     * Writes a width-by-height JPEG at quality 90 filled with a single colour, first creating the
     * parent folders it needs.
     */
    public static void writeJpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A device photo the gallery lists: a JPEG registered in the MediaStore provider. */
    public static File addDevicePhoto(int width, int height) throws IOException {
        // Empty values: the provider ignores them and assigns the id and file itself.
        ContentValues values = new ContentValues();
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The id parsed from the returned URI keys the provider's static map, so the file is known
        // before any bytes are written.
        File file = MediaProvider.files.get(ContentUris.parseId(uri));
        writeJpeg(file, width, height);
        return file;
    }

    /** MediaStore's images over a temporary folder: insert, openFile, query DATA, update, delete. */
    public static class MediaProvider extends ContentProvider {

        /**
         * Insertion-ordered, so query lists rows in the order they were inserted.
         */
        static final Map<Long, File> files = new LinkedHashMap<>();
        private static File folder;
        /**
         * Not reset by install, so ids keep increasing across installs within one process.
         */
        private static long nextId = 1;

        /**
         * Must run before the app touches MediaStore. It registers this provider under the
         * MediaStore authority, and each call gives it a new empty folder.
         */
        static void install() {
            files.clear();
            try {
                folder = java.nio.file.Files.createTempDirectory("media").toFile();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and each insert takes the next one. For example, the first two
            // inserts yield 1.jpg and 2.jpg in the folder.
            long id = nextId++;
            files.put(id, new File(folder, id + ".jpg"));
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string, such as "r" or "w", is turned into ParcelFileDescriptor mode flags.
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only _ID and DATA columns are offered; the projection, selection and sort order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            for (Map.Entry<Long, File> e : files.entrySet()) {
                // The collection URI matches every row. Because the first test short-circuits,
                // parseId runs only on item URIs.
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        || ContentUris.parseId(uri) == e.getKey()) {
                    cursor.addRow(new Object[] {e.getKey(), e.getValue().getAbsolutePath()});
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without storing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            File file = files.remove(ContentUris.parseId(uri));
            // Returns 1 only when the id was known and its file was actually removed from disk.
            return file != null && file.delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
