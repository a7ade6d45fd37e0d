/*
 * Shared base for the create-vote tests. Each test gets a fresh API server, no active Facebook
 * session and a bound spice service, and ends with every activity it brought up stopped and the
 * finished ones destroyed. Activities come up one at a time through show, usually via next, which
 * takes the intent the previous screen started. The controllers are kept in shown so that the next
 * show, or the end of the test, can pause them, and so that rotate can recreate the last one. The
 * helpers also answer the camera app's and the editor's requests, and they write and check banded
 * JPEGs within a colour tolerance.
 */
package pl.melvodex.android.create;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.aviary.android.feather.FeatherActivity;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;
import pl.melvodex.android.R;
import pl.melvodex.android.TestHost;
import pl.melvodex.android.ui.activity.CameraActivity;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewActivity;

/** The create-vote tests' API server, host and way from screen to screen. */
abstract class CreateHost {
    /**
     * The two colours of writeBanded photos; they are checked with assertColor because JPEG shifts
     * them slightly.
     */
    static final int BLUE = 0xff2040c0;
    static final int RED = 0xffe02020;
    ApiServer server;
    /**
     * Controllers of the activities shown since the last hide, in the order shown; rotate takes
     * the last one.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // No session, so every test starts logged out.
        Session.setActiveSession(null);
        server = ApiServer.startForApiProperty();
        TestHost.bindSpiceService();
    }

    @After
    public void stopHost() {
        // Undoes any test that paused the image loader, since the singleton would otherwise stay
        // paused for the next test.
        ImageLoader.getInstance().resume();
        hide();
        server.stop();
    }

    // Android stops the activities that another one covers, and destroys the finished ones.
    private void hide() {
        // Every controller is paused and stopped; only those whose activity is finishing are also
        // destroyed.
        for (ActivityController<?> c : shown) {
            c.pause().stop();
            if (c.get().isFinishing()) {
                c.destroy();
            }
        }
        shown.clear();
    }

    <T extends Activity> T show(Class<T> type, Intent intent) {
        hide();
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shown.add(c);
        // Waits for the activity's first list before handing the activity to the caller.
        TestHost.awaitFirstList(c.get());
        return c.get();
    }

    /** Recreates the activity shown last, as a rotation of the device does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T rotate() {
        // Throws if nothing has been shown; the recreated activity replaces the old one inside the
        // same controller.
        return (T) shown.get(shown.size() - 1).recreate().get();
    }

    /** Brings up the activity started last (by the given one), forgetting the others. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the last started activity is of another class, and throws a
        // NullPointerException when none was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Clearing keeps the next call from seeing this intent or any older one.
        shadowOf(from).clearNextStartedActivities();
        return show(type, intent);
    }

    /** MainActivity on its "create vote" screen. */
    MainActivity mainScreen() {
        MainActivity main = show(MainActivity.class, null);
        main.findViewById(R.id.btnCreateVote).performClick();
        // Runs the work that the tab click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Answers the camera app's request with a banded photo of that size; the preview it opens. */
    PreviewActivity answerCamera(CameraActivity camera, int width, int height) throws Exception {
        Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The camera screen asked for the photo to be saved under EXTRA_OUTPUT, so the file must
        // exist there before RESULT_OK is delivered.
        writeBanded(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height);
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, new Intent());
        return next(camera, PreviewActivity.class);
    }

    /** Edits the photo in the editor stand-in, which returns it as a new MediaStore image. */
    static Uri edit(PreviewActivity preview) {
        preview.findViewById(R.id.btnEdit).performClick();
        Intent request = shadowOf(preview).getNextStartedActivityForResult().intent;
        // Only create runs on the editor activity. The result intent it sets there is what the
        // preview receives, and its data is the new image's URI.
        FeatherActivity feather = Robolectric.buildActivity(FeatherActivity.class, request).create().get();
        shadowOf(preview).receiveResult(request, Activity.RESULT_OK, shadowOf(feather).getResultIntent());
        return shadowOf(feather).getResultIntent().getData();
    }

    /** Answers the confirmation dialog shown under this tag with OK. */
    static void confirm(FragmentActivity activity, String tag) {
        // Idling first lets the dialog fragment's transaction run so the tag lookup finds it; a
        // missing dialog throws.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(R.id.btnDialogOk).performClick();
        // Lets the work posted by the OK click run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG whose middle square is blue, the rest red. */
    static void writeBanded(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        Paint blue = new Paint();
        blue.setColor(BLUE);
        // For 900 by 1600, side is 900 and the blue rectangle runs from (0, 350) to (900, 1250); a
        // square photo is blue all over.
        int side = Math.min(width, height);
        new Canvas(bitmap).drawRect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2, blue);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    static Bitmap decode(String fileUri) {
        assertTrue(fileUri.startsWith("file://"));
        return BitmapFactory.decodeFile(fileUri.substring(7));
    }

    static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is not checked. Each channel may
        // differ by up to 23: 0x2040c0 against 0x2244b8 differs by 2, 4 and 8, so it passes.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                    Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
        }
    }

    static void assertSquare(int side, Bitmap bitmap) {
        assertEquals(side, bitmap.getWidth());
        assertEquals(side, bitmap.getHeight());
    }
}
