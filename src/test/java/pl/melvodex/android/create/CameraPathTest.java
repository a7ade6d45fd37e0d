/*
 * Drives the take-a-photo way of creating a vote through Robolectric: the main screen's title
 * suggestions, the camera request, the preview with its brand picker and editor, and what each
 * step leaves in the local database and the media folder. Each camera round goes through
 * takePhoto, which records the vote id the camera screen was started with. stored() reads that
 * vote's photos, so main and voteId must both be set before it is called. CreateHost writes the
 * camera photos blue in their middle square and red outside it, so pixel checks on the stored
 * copies show how they were cropped and scaled.
 */
package pl.melvodex.android.create;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pl.melvodex.android.R;
import pl.melvodex.android.TestHost;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.ui.activity.CameraActivity;
import pl.melvodex.android.ui.activity.CreateVoteActivity;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewActivity;
import pl.melvodex.android.ui.utils.AppTools;

/** "create vote": the title, the camera, the photo preview with brand mark and editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPathTest extends CreateHost {

    /**
     * Set by firstPhoto or by the first test; stored() and brandColor reach resources and the
     * database through it.
     */
    private MainActivity main;
    /**
     * Overwritten by every takePhoto from the camera screen's "voteID" extra; it is 0 when the
     * extra is absent.
     */
    private long voteId;

    /**
     * next asserts that the activity started last by from is the camera screen before bringing it
     * up. answerCamera then writes a banded photo of this size where the camera app was asked to
     * save it, and returns the preview that opens.
     */
    private PreviewActivity takePhoto(Activity from, int width, int height) throws Exception {
        CameraActivity camera = next(from, CameraActivity.class);
        voteId = camera.getIntent().getLongExtra("voteID", 0);
        return answerCamera(camera, width, height);
    }

    // a landscape photo; the first test takes a portrait one
    private PreviewActivity takePhoto(Activity from) throws Exception {
        return takePhoto(from, 1600, 1200);
    }

    /**
     * Fresh main screen, its take-photo button, then the default landscape photo; leaves main and
     * voteId set for stored().
     */
    private PreviewActivity firstPhoto() throws Exception {
        main = mainScreen();
        main.findViewById(R.id.btnTakePhoto).performClick();
        return takePhoto(main);
    }

    private List<Photo> stored() {
        return VotingRepository.getVoteForId(main, voteId).getPhotoList();
    }

    /**
     * Opens the brand list with the set-mark button and taps the entry at this position in the
     * shared drop-down list view.
     */
    private static void pickBrand(PreviewActivity preview, int position) {
        preview.findViewById(R.id.btnSetMark).performClick();
        shadowOf((ListView) preview.findViewById(R.id.lvDropDownList)).performItemClick(position);
    }

    /**
     * The colour of the drawable's pixel at (1, 1), compared against a pixel near the corner of a
     * marked photo.
     */
    private int brandColor(int drawable) {
        return BitmapFactory.decodeResource(main.getResources(), drawable).getPixel(1, 1);
    }

    @Test
    public void titleCameraPreviewBrandAndContinue() throws Exception {
        main = mainScreen();
        EditText title = main.findViewById(R.id.etFacebookTitles);
        ListView titles = main.findViewById(R.id.lvDropDownList);
        main.findViewById(R.id.btnSetTitle).performClick();
        title.setText("outfit");
        // Typing into the title field opens the drop-down with exactly one suggestion; tapping it
        // replaces the typed word with the whole question and hides the drop-down.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlDropDownContainer).getVisibility());
        assertEquals(1, titles.getAdapter().getCount());
        shadowOf(titles).performItemClick(0);
        assertEquals("Which outfit looks better?", title.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.rlDropDownContainer).getVisibility());

        main.findViewById(R.id.btnTakePhoto).performClick();
        // Portrait 900 by 1600: the blue square spans y 350 to 1250. A stored 1200 square that is
        // blue at all its corners shows that the middle square was cut out and scaled by 4/3, and
        // that the whole photo was not squeezed.
        PreviewActivity preview = takePhoto(main, 900, 1600);
        // The title chosen on the main screen has been saved as the vote's description by the time
        // the camera round ends.
        assertEquals("Which outfit looks better?", VotingRepository.getVoteForId(main, voteId).getDescription());
        ImageView shown = preview.findViewById(R.id.ivTakenPhoto);
        TestHost.idleUntil(() -> shown.getDrawable() != null);
        assertTrue(preview.findViewById(R.id.btnEdit).getWidth() > 0);

        EditText marks = preview.findViewById(R.id.etMarks);
        // The marks field's text colour before any brand is picked.
        assertEquals(0xff555555, marks.getCurrentTextColor());
        // Position 7 of the brand list: its name fills the marks field and the brand image is
        // shown.
        pickBrand(preview, 7);
        assertEquals("ZARA", marks.getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ivBrand).getVisibility());
        preview.findViewById(R.id.btnCreateVote).performClick();
        next(preview, CreateVoteActivity.class);

        Bitmap photo = decode(stored().get(0).getUri());
        assertSquare(1200, photo);
        // The mark's sampled pixel is 56 in from the bottom-right corner, while the pixel 44 to
        // its left stays blue, so the mark covers only a small corner area and the other corners
        // keep the photo.
        assertColor(brandColor(R.drawable.ic_zara), photo.getPixel(1144, 1144));
        for (int[] p : new int[][] {{8, 8}, {1190, 8}, {8, 1190}, {1190, 1190}, {1100, 1144}}) {
            assertColor(BLUE, photo.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void addAnotherPhotoStoresItUpToTheLimit() throws Exception {
        PreviewActivity preview = firstPhoto();
        // Each pass adds the photo on show and takes a new one; passes 1 and 2 leave one and then
        // two photos stored.
        for (int photos = 1; photos <= 2; photos++) {
            preview.findViewById(R.id.btnAddAnotherPhoto).performClick();
            assertEquals(main.getString(R.string.toast_photoAdded), ShadowToast.getTextOfLatestToast());
            assertEquals(photos, stored().size());
            // The landscape 1600 by 1200 photo has its blue square at x 200 to 1400; a 1200 copy
            // that is blue at x 8 and x 1190 is that square cut out at full size.
            Bitmap photo = decode(stored().get(photos - 1).getUri());
            assertSquare(1200, photo);
            // the middle square of the photo
            assertColor(BLUE, photo.getPixel(8, 600));
            assertColor(BLUE, photo.getPixel(1190, 600));
            preview = takePhoto(preview);
        }
        // Two stored photos plus the one on show reach the limit. Adding then only toasts, starts
        // no camera and stores nothing, while creating the vote still stores the shown photo as
        // the third.
        preview.findViewById(R.id.btnAddAnotherPhoto).performClick();
        assertEquals(main.getString(R.string.toast_photosLimitReached), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertEquals(2, stored().size());
        preview.findViewById(R.id.btnCreateVote).performClick();
        assertEquals(3, stored().size());
    }

    @Test
    public void editorReturnsAnEditedPhoto() throws Exception {
        PreviewActivity preview = firstPhoto();
        // The editor's result replaces the preview's photo, and adding it stores the edited image
        // under its content URI rather than as a file copy.
        edit(preview);
        preview.findViewById(R.id.btnAddAnotherPhoto).performClick();
        // the closed preview keeps the stored edited photo
        preview = takePhoto(preview);
        Uri edited = Uri.parse(stored().get(0).getUri());
        assertEquals("content", edited.getScheme());
        try (InputStream in = main.getContentResolver().openInputStream(edited)) {
            // 800 is the side of the image the editor returns, unlike the 1200 copies made from
            // camera photos.
            assertSquare(800, BitmapFactory.decodeStream(in));
        }

        // edited twice, then marked: the mark goes on the edited photo, which is then dropped
        edit(preview);
        Uri second = edit(preview);
        pickBrand(preview, 0);
        preview.findViewById(R.id.btnCreateVote).performClick();
        // Marking turns the edited image into a file copy, which decode requires to be a file URI.
        // The mark lands at (744, 744), 56 in from the corner as on the 1200 copies.
        Bitmap marked = decode(stored().get(1).getUri());
        assertSquare(800, marked);
        assertColor(brandColor(R.drawable.ic_asos), marked.getPixel(744, 744));
        assertEquals(0, main.getContentResolver().query(second, null, null, null, null).getCount());
    }

    @Test
    public void thePreviewKeepsOnlyItsPhotoAndItsEditThroughARotation() throws Exception {
        PreviewActivity preview = firstPhoto();
        // The folder that AppTools writes camera output and square copies into.
        File folder = AppTools.getOutputMediaFile().getParentFile();
        // the camera's photo is dropped once its square copy is made, and that copy once edited
        assertEquals(1, folder.list().length);
        Uri edited = edit(preview);
        assertEquals(0, folder.list().length);
        // rotate recreates the preview, which is the last activity shown; it must still hold the
        // edited URI, which then becomes the stored photo.
        preview = rotate();
        preview.findViewById(R.id.btnCreateVote).performClick();
        next(preview, CreateVoteActivity.class);
        assertEquals(edited.toString(), stored().get(0).getUri());
        try (InputStream in = main.getContentResolver().openInputStream(edited)) {
            assertSquare(800, BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void backDiscardsThePhotoAndACancelledCameraReturns() throws Exception {
        PreviewActivity preview = firstPhoto();
        File folder = AppTools.getOutputMediaFile().getParentFile();
        // Counted before back, so the check below shows exactly one file removed.
        int files = folder.list().length;
        preview.onBackPressed();
        // Back asks first; confirming deletes the square copy, stores nothing and finishes the
        // preview.
        confirm(preview, "deletePhotoDialog");
        assertEquals(files - 1, folder.list().length);
        assertTrue(stored().isEmpty());
        assertTrue(preview.isFinishing());

        // The finished preview opens the camera screen again for the same vote.
        CameraActivity camera = next(preview, CameraActivity.class);
        assertEquals(voteId, camera.getIntent().getLongExtra("voteID", 0));
        Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
        // Clears the camera-app request still queued, so the null check below sees only activities
        // started after the cancel.
        shadowOf(camera).clearNextStartedActivities();
        // A cancelled camera app finishes the camera screen without opening a preview.
        shadowOf(camera).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertNull(shadowOf(camera).getNextStartedActivity());
    }
}
