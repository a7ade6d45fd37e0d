/*
 * Covers the choose-from-gallery way of creating a vote and the create screen that both ways lead
 * to: picking up to three device photos, thumbnails, removing photos, publishing logged out and
 * logged in, failures along the way, and discarding. Publishing is followed through the spice
 * request manager, the started PhotoUploadService (which TestHost runs by hand) and the intent
 * back to the main screen. Its effects are then checked on the test API server by reading the
 * user's votings and their photos. Offline and failed states are made by setting the shadow
 * connectivity manager's network, or the active Facebook session, to null at chosen moments. The
 * order of clicks, waits and session changes in each test therefore matters.
 */
package pl.melvodex.android.create;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.SpiceServiceAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.TestHost;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.repository.PhotoRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.backend.service.PhotoUploadService;
import pl.melvodex.android.ui.activity.CameraActivity;
import pl.melvodex.android.ui.activity.CreateVoteActivity;
import pl.melvodex.android.ui.activity.GalleryActivity;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewActivity;
import pl.melvodex.android.ui.utils.AppTools;
import pl.melvodex.android.ui.utils.UserDataStore;

/** "choose photo", then the create screen: thumbnails, removing photos, publishing, offline, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishPathTest extends CreateHost {

    /**
     * Fresh main screen, its choose-photo button, then the gallery that it starts.
     */
    private GalleryActivity gallery() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.btnChoosePhoto).performClick();
        return next(main, GalleryActivity.class);
    }

    /** The create screen of the first that many device photos, picked in the gallery. */
    private CreateVoteActivity picked(int photos) {
        // Taps grid positions 0 to photos - 1, so that many device photos must already exist.
        GalleryActivity gallery = gallery();
        for (int i = 0; i < photos; i++) {
            shadowOf((GridView) gallery.findViewById(R.id.gvPhotos)).performItemClick(i);
        }
        gallery.findViewById(R.id.btnCreateVote).performClick();
        return next(gallery, CreateVoteActivity.class);
    }

    /** The create screen of that many device photos picked in the gallery, thumbnails shown. */
    private CreateVoteActivity createScreen(int photos) throws Exception {
        for (int i = 0; i < photos; i++) {
            // Plain device photos of 900 by 1200. The ids array below limits this helper to three
            // photos.
            TestHost.addDevicePhoto(900, 1200);
        }
        CreateVoteActivity create = picked(photos);
        int[] ids = {R.id.ivFirstPhoto, R.id.ivSecondPhoto, R.id.ivThirdPhoto};
        for (int i = 0; i < photos; i++) {
            ImageView thumbnail = create.findViewById(ids[i]);
            // A thumbnail counts as shown only once its view is visible and has a drawable.
            TestHost.idleUntil(() -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null);
        }
        return create;
    }

    @Test
    public void galleryPicksUpToThreeAndStoresSquareCopies() throws Exception {
        // Two banded photos, one portrait and one landscape, then a large and a small square one;
        // the grid lists all four.
        writeBanded(TestHost.addDevicePhoto(1000, 1600), 1000, 1600);
        writeBanded(TestHost.addDevicePhoto(1600, 1000), 1600, 1000);
        TestHost.addDevicePhoto(3000, 3000);
        TestHost.addDevicePhoto(400, 400);
        GalleryActivity gallery = gallery();
        GridView grid = gallery.findViewById(R.id.gvPhotos);
        assertEquals(4, grid.getAdapter().getCount());
        // With nothing picked, create only asks for a picture and starts nothing.
        gallery.findViewById(R.id.btnCreateVote).performClick();
        assertEquals(gallery.getString(R.string.details_choose_picture), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // The fourth pick, position 2, would go over the three-photo limit and is refused with a
        // toast.
        for (int position : new int[] {0, 1, 3, 2}) {
            shadowOf(grid).performItemClick(position);
        }
        assertEquals(gallery.getString(R.string.toast_photosLimitReached), ShadowToast.getTextOfLatestToast());
        // Unpicking 3 frees a place so that 2 can be picked, leaving positions 0, 1 and 2.
        shadowOf(grid).performItemClick(3);
        shadowOf(grid).performItemClick(2);
        gallery.findViewById(R.id.btnCreateVote).performClick();
        CreateVoteActivity create = next(gallery, CreateVoteActivity.class);
        long voteId = create.getIntent().getLongExtra("voteID", 0);
        List<Photo> photos = VotingRepository.getVoteForId(create, voteId).getPhotoList();
        assertEquals(3, photos.size());
        // 1000 by 1600 and 1600 by 1000 keep their shorter side of 1000, while 3000 by 3000 comes
        // down to 1200.
        int[] sides = {1000, 1000, 1200};
        for (int i = 0; i < 3; i++) {
            // decode also asserts that every stored copy has a file URI.
            Bitmap copy = decode(photos.get(i).getUri());
            assertSquare(sides[i], copy);
            // the middle square of the banded photos
            for (int[] p : i < 2 ? new int[][] {{4, 4}, {995, 4}, {4, 995}, {995, 995}} : new int[0][]) {
                assertColor(BLUE, copy.getPixel(p[0], p[1]));
            }
        }
    }

    @Test
    public void anUnreadablePickIsLeftOutAndASecondTapStoresNothingMore() throws Exception {
        // The second device photo stays listed but its file is deleted, so it cannot be read when
        // picked.
        TestHost.addDevicePhoto(900, 1200);
        assertTrue(TestHost.addDevicePhoto(900, 1200).delete());
        GalleryActivity gallery = gallery();
        shadowOf((GridView) gallery.findViewById(R.id.gvPhotos)).performItemClick(0);
        shadowOf((GridView) gallery.findViewById(R.id.gvPhotos)).performItemClick(1);
        gallery.findViewById(R.id.btnCreateVote).performClick();
        // a second tap before the next screen shows
        gallery.findViewById(R.id.btnCreateVote).performClick();
        // next takes only the last start and clears the rest. A single stored photo shows that the
        // unreadable pick was left out and that the second tap added nothing.
        CreateVoteActivity create = next(gallery, CreateVoteActivity.class);
        long voteId = create.getIntent().getLongExtra("voteID", 0);
        assertEquals(1, VotingRepository.getVoteForId(create, voteId).getPhotoList().size());
    }

    @Test
    public void publishLoggedOutLogsInAndRunsTheWholeFlow() throws Exception {
        CreateVoteActivity create = createScreen(2);
        // Result types of every spice request added or aggregated, in a copy-on-write list so that
        // listener calls can add while the test thread reads.
        List<Class<?>> requests = new CopyOnWriteArrayList<>();
        create.getContentManager().addSpiceServiceListener(new SpiceServiceAdapter() {
            @Override
            public void onRequestAdded(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                requests.add(request.getResultType());
            }

            @Override
            public void onRequestAggregated(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                requests.add(request.getResultType());
            }
        });
        create.findViewById(R.id.btnCreateVote).performClick();
        // Logged out, one click starts the whole chain. The first wait runs the upload service
        // once it has been started; the second waits for the activity started at its end.
        TestHost.idleUntil(TestHost::runStartedUploadService);
        TestHost.idleUntil(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent back = shadowOf(create).peekNextStartedActivity();
        assertTrue(back.getBooleanExtra("afterVoteCreateSuccess", false));
        // The dialog text lists the friends invited, as returned by the test server.
        assertEquals("You invited: Anna Friend, Jan Friend.", back.getStringExtra("dialogContent"));
        // one sign-in: a second at once, under the same cache key, could join the answered first
        assertEquals(1, Collections.frequency(requests, LoggedUserData.class));

        // The test server's votings for the user id that the sign-in produced: exactly one,
        // active, and with a feed id other than "0".
        JsonNode votings = new ObjectMapper().readTree(new URL(AppConfig.API_BASE_PATH
                + "api/v1/users/100001/votings.json?token=" + AppConfig.API_TOKEN));
        assertEquals(1, votings.size());
        assertTrue(votings.get(0).get("active").asBoolean());
        assertNotEquals("0", votings.get(0).get("fb_feed_id").asText());
        // After success the local votings, photos and media files are all gone.
        assertCleared(create);

        // Success returns to the main screen with a toast. Its list then shows the voting as an
        // item with results whose second thumbnail loads.
        MainActivity mine = next(create, MainActivity.class);
        assertTrue(ShadowToast.showedToast(mine.getString(R.string.toast_vote_created)));
        ListView list = mine.findViewById(R.id.lvVoteList);
        // the voting, fetched from the server as active, with its two photos
        TestHost.idleUntil(() -> list.getChildCount() == 1
                && list.getChildAt(0).getId() == R.id.voteListItemWithResults
                && ((ImageView) list.getChildAt(0).findViewById(R.id.ivSecondPhoto)).getDrawable() != null);
    }

    @Test
    public void anEditedCameraPhotoWithoutABrandIsPublished() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.btnTakePhoto).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        PreviewActivity preview = answerCamera(camera, 900, 1600);
        // Edited but never marked, the photo still reaches the server as one decodable image.
        edit(preview);
        preview.findViewById(R.id.btnCreateVote).performClick();
        CreateVoteActivity create = next(preview, CreateVoteActivity.class);
        create.findViewById(R.id.btnCreateVote).performClick();
        TestHost.idleUntil(TestHost::runStartedUploadService);
        TestHost.idleUntil(() -> shadowOf(create).peekNextStartedActivity() != null);
        next(create, MainActivity.class);
        List<Bitmap> photos = newestVotingPhotos();
        assertEquals(1, photos.size());
        assertNotNull(photos.get(0));
    }

    /** The photos of the user's newest voting on the server, decoded. */
    private static List<Bitmap> newestVotingPhotos() throws Exception {
        String api = AppConfig.API_BASE_PATH + "api/v1/", token = ".json?token=" + AppConfig.API_TOKEN;
        // The first voting the server lists is taken as the newest.
        JsonNode voting = new ObjectMapper().readTree(new URL(api + "users/100001/votings" + token)).get(0);
        List<Bitmap> photos = new ArrayList<>();
        URL photosUrl = new URL(api + "votings/" + voting.get("id") + "/photos" + token);
        // Each photo's large_url is fetched and decoded; a body that BitmapFactory cannot decode
        // adds null.
        for (JsonNode photo : new ObjectMapper().readTree(photosUrl)) {
            try (InputStream in = new URL(photo.get("large_url").asText()).openStream()) {
                photos.add(BitmapFactory.decodeStream(in));
            }
        }
        return photos;
    }

    @Test
    public void aPhotoRemovedBeforeItsThumbnailShowsIsLeftOut() throws Exception {
        TestHost.addDevicePhoto(900, 1200);
        // The second photo is banded and square, so it is blue all over, unlike the first.
        writeBanded(TestHost.addDevicePhoto(900, 900), 900, 900);
        // While paused, the image loader shows no thumbnail, so the first photo is removed before
        // its thumbnail appears.
        ImageLoader.getInstance().pause();
        CreateVoteActivity create = picked(2);
        create.findViewById(R.id.ivFirstCancel).performClick();
        confirm(create, "DeleteVotePhotoDialog");
        // Resumed so that the kept photo's thumbnail can load before publishing.
        ImageLoader.getInstance().resume();
        ImageView kept = create.findViewById(R.id.ivSecondPhoto);
        TestHost.idleUntil(() -> kept.getDrawable() != null);
        create.findViewById(R.id.btnCreateVote).performClick();
        TestHost.idleUntil(TestHost::runStartedUploadService);
        TestHost.idleUntil(() -> shadowOf(create).peekNextStartedActivity() != null);
        List<Bitmap> photos = newestVotingPhotos();
        assertEquals(1, photos.size());
        // The one photo on the server is blue at (4, 4), so it is the banded photo that was kept.
        assertColor(BLUE, photos.get(0).getPixel(4, 4));
    }

    /** Runs the main looper's tasks one by one until the condition holds. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        // Unlike idling the looper fully, running one task at a time lets the check see a state
        // that a later task would replace.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 30 second deadline. While the looper is idle, background threads get 10 ms to post
        // more work.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void aFailedPublishCanBeSentAgain() throws Exception {
        CreateVoteActivity create = createScreen(2);
        ConnectivityManager connectivity = create.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the failed sign-in.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        create.findViewById(R.id.btnCreateVote).performClick();
        // the network is lost before the sign-in reaches the API; RoboSpice retries, then gives up
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SpiceManager spice = create.getContentManager();
        // Waiting for a pending count of 1 first keeps the wait for 0 from passing before the
        // request is even queued.
        TestHost.idleUntil(() -> spice.getPendingRequestCount() == 1);
        TestHost.idleUntil(() -> spice.getPendingRequestCount() == 0);
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // without a session the Open Graph publish fails, four times
        create.findViewById(R.id.btnCreateVote).performClick();
        // The upload service has only been started here. Removing the session before running it by
        // hand makes its publish fail.
        TestHost.idleUntil(() -> uploadRequest(create) != null);
        Session session = Session.getActiveSession();
        Session.setActiveSession(null);
        assertTrue(TestHost.runStartedUploadService());
        // The failure is reported with the connection-error toast.
        TestHost.idleUntil(() -> ShadowToast.showedToast(create.getString(R.string.dialog_error_connection)));

        // then the friends request after the invitation fails
        Session.setActiveSession(session);
        create.findViewById(R.id.btnCreateVote).performClick();
        TestHost.idleUntil(TestHost::runStartedUploadService);
        // stepUntil stops while the invitation dialog is the latest dialog, which is the moment
        // the session is dropped.
        stepUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        Session.setActiveSession(null);
        TestHost.idleUntil(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent back = shadowOf(create).peekNextStartedActivity();
        // The vote still counts as created, but there is no list of invited friends; the server
        // voting has both photos.
        assertTrue(back.getBooleanExtra("afterVoteCreateSuccess", false));
        assertNull(back.getStringExtra("dialogContent"));
        assertEquals(2, newestVotingPhotos().size());
    }

    private static void assertCleared(CreateVoteActivity create) {
        // Local votings and photos are gone, and the media folder is empty.
        assertTrue(VotingRepository.getAllVotings(create).isEmpty());
        assertTrue(PhotoRepository.getAllPhotos(create).isEmpty());
        assertEquals(0, AppTools.getOutputMediaFile().getParentFile().list().length);
    }

    private static void assertDiscarded(CreateVoteActivity create) {
        Intent back = shadowOf(create).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Back goes to the main screen without success; the default of true makes a missing extra
        // fail as well.
        assertFalse(back.getBooleanExtra("afterVoteCreateSuccess", true));
        assertTrue(create.isFinishing());
        assertCleared(create);
    }

    private static Intent uploadRequest(CreateVoteActivity create) {
        // Returns the first started PhotoUploadService intent, or null when the activity started
        // none.
        for (Intent started : shadowOf(create).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(PhotoUploadService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void offlineSaysSoAndBackOrRemovingTheLastPhotoDiscards() throws Exception {
        CreateVoteActivity create = createScreen(1);
        // Offline, create only toasts and starts no upload; back, once confirmed, discards the
        // vote.
        shadowOf(create.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        create.findViewById(R.id.btnCreateVote).performClick();
        assertEquals(create.getString(R.string.toast_offline), ShadowToast.getTextOfLatestToast());
        assertNull(uploadRequest(create));
        create.onBackPressed();
        confirm(create, "DeleteCreateVoteDialog");
        assertDiscarded(create);

        CreateVoteActivity again = createScreen(1);
        // Removing the only photo also discards the whole vote, through its own confirmation
        // dialog.
        again.findViewById(R.id.ivFirstCancel).performClick();
        confirm(again, "DeleteVotePhotoDialog");
        assertDiscarded(again);
    }

    @Test
    public void loggedInPublishUploadsTheKeptPhotosAndAnUploadFailureSaysSo() throws Exception {
        MainActivity start = show(MainActivity.class, null);
        // Logs in first from another tab; the user's API id, -1 before login, shows that the login
        // finished.
        start.findViewById(R.id.btnOthersAboutMe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.btnLoginToFacebook).performClick();
        TestHost.idleUntil(() -> UserDataStore.getUserApiId(start) != -1);
        CreateVoteActivity create = createScreen(3);
        // Removing the middle one of three hides its thumbnail, so the upload carries the other
        // two.
        create.findViewById(R.id.ivSecondCancel).performClick();
        confirm(create, "DeleteVotePhotoDialog");
        assertEquals(View.GONE, create.findViewById(R.id.ivSecondPhoto).getVisibility());
        create.findViewById(R.id.btnCreateVote).performClick();
        TestHost.idleUntil(() -> uploadRequest(create) != null);
        // By the time the upload has been started, the session holds all the publish permissions.
        assertTrue(Session.getActiveSession().getPermissions().containsAll(AppConfig.FACEBOOK_PUBLISH_PERMISSIONS));
        Intent upload = uploadRequest(create);
        assertEquals(2, upload.getIntExtra("photoNumber", 0));
        assertEquals(2, upload.getStringArrayExtra("photosToUploadArray").length);
        // The photos are passed as paths, and each must name an existing file.
        for (String file : upload.getStringArrayExtra("photosToUploadArray")) {
            assertTrue(file, new File(file).isFile());
        }

        // With the server down the upload fails: a socket-timeout toast appears, the loading
        // dialog is removed, and the create screen stays open for another try.
        server.stop();
        assertTrue(TestHost.runStartedUploadService());
        TestHost.idleUntil(() -> ShadowToast.showedToast(create.getString(R.string.toast_socket_timeout)));
        assertNull(create.getSupportFragmentManager().findFragmentByTag("loadingDialog"));
        assertFalse(create.isFinishing());
    }

    @Test
    public void recreatedWhileTheVotingIsCreatedComesBack() throws Exception {
        CreateVoteActivity create = createScreen(1);
        // as saved while the voting is being created on the API
        Bundle saved = new Bundle();
        // The state that an activity recreated mid-creation would have saved: its vote id and the
        // state of creating the empty vote.
        saved.putLong("voteID", create.getIntent().getLongExtra("voteID", 0));
        saved.putInt("currentState", CreateVoteActivity.STATE_CREATE_EMPTY_VOTE);
        ActivityController<CreateVoteActivity> again =
                Robolectric.buildActivity(CreateVoteActivity.class, create.getIntent()).setup(saved);
        // The restored screen shows the vote's photo again.
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.ivFirstPhoto).getVisibility());
        again.pause().stop();
    }
}
