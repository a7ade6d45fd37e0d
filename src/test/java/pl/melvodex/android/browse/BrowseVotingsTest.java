/*
 * Each test starts its own API server, binds the spice service, resets the image loader and seeds
 * votings over REST with the same RestTemplate the app uses. It then launches MainActivity and
 * drives taps and scrolls on the vote list. Progress is awaited through TestHost.idleUntil polling
 * on row(), which finds an on-screen row by its description, and on shown(), which checks that a
 * view in it is visible. Outcomes are checked both in the views and on the server through votes().
 * zoom and returnResult act out the start-for-result round trip to PreviewVoteActivity that
 * Robolectric does not run by itself.
 */
package pl.melvodex.android.browse;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.web.client.RestTemplate;

import apiserver.ApiServer;
import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.TestHost;
import pl.melvodex.android.backend.data.model.Photo;
import pl.melvodex.android.backend.data.model.PhotoAddToVoteResponse;
import pl.melvodex.android.backend.data.model.PhotoWrapper;
import pl.melvodex.android.backend.data.model.VoteCreatedData;
import pl.melvodex.android.backend.data.model.VoteCreator;
import pl.melvodex.android.backend.data.model.VoteCreatorWrapper;
import pl.melvodex.android.backend.data.model.VoteListObject;
import pl.melvodex.android.backend.data.model.VoteToPost;
import pl.melvodex.android.backend.data.model.VoteToPostResponse;
import pl.melvodex.android.backend.data.model.VoteToPostWrapper;
import pl.melvodex.android.backend.data.model.database.User;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.processor.BaseUploadProcessor;
import pl.melvodex.android.backend.processor.PhotoUploadProcessor;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewVoteActivity;
import pl.melvodex.android.ui.fragment.CommentOthersFragment;
import pl.melvodex.android.ui.utils.UserDataStore;

/**
 * The all-votings list (CommentOthersFragment, VotingsAdapter), its vote dialogs and the
 * full-screen preview (PreviewVoteActivity), against the API replacement server holding another
 * user's active votings, seeded with the JSON the app's own model classes write.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseVotingsTest {

    /**
     * Owner of the seeded votings; it differs from the app user's API id, so these count as other
     * people's votings.
     */
    private static final long OTHER_USER = 5551;
    private ApiServer server;
    /**
     * The app's own RestTemplate, so the seeded requests serialize exactly as the app's would.
     */
    private final RestTemplate rest = BaseUploadProcessor.getRestTemplate();
    /**
     * One upload per test instance, shared by every photo that seedVoting adds.
     */
    private String photoUrl;
    private MainActivity main;
    private ListView list;
    /**
     * Kept so a test can recreate the last preview, as a rotation would.
     */
    private ActivityController<PreviewVoteActivity> previewController;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.startForApiProperty();
        // A finger-driven device: lists scroll without a selected row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        TestHost.bindSpiceService();
        // The static field outlives a single activity, so it is set back to false before each
        // test.
        ReflectionHelpers.setStaticField(CommentOthersFragment.class, "wasDataFetchedOnStart", false);
        // The image loader is a process-wide singleton: earlier tests' images must not be cached.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();
        // One test pauses the loader, and the pause would otherwise carry into later tests.
        ImageLoader.getInstance().resume();
        UserDataStore.setStartUpCommunicateShown(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a 200x200 JPEG to a temp file and sends it through the app's upload processor,
     * returning the URL of the large picture the server stored.
     */
    private static String upload() throws Exception {
        File jpeg = File.createTempFile("seed", ".jpg");
        TestHost.writeJpeg(jpeg, 200, 200);
        return new PhotoUploadProcessor().uploadPhoto("file://" + jpeg.getAbsolutePath()).getBigPictureUrl();
    }

    /**
     * Creates the voting inactive with an end time 86,400,000 ms (one day) ahead, then attaches
     * the given number of photos, all sharing one URL. Finally it re-sends the same wrapper with
     * active set to true, and only at that point can the voting appear to other users. Returns the
     * id the server assigned.
     */
    private int seedVoting(long userId, String description, int photos) throws Exception {
        if (photoUrl == null) {
            photoUrl = upload();
        }
        VoteCreator voting = new VoteCreator();
        voting.setVoteDescription(description);
        voting.setVoteVisibility(-1);
        voting.setVoteLocation("---");
        voting.setVoteFBfeedId("0");
        voting.setVoteEndTime(new Date(System.currentTimeMillis() + 86400000L));
        VoteCreatorWrapper wrapper = new VoteCreatorWrapper();
        wrapper.setVoteCreatorToken(AppConfig.API_TOKEN);
        wrapper.setVoteCreator(voting);
        String votings = AppConfig.API_BASE_PATH + "api/v1/users/" + userId + "/votings";
        // Both the create POST and the later PUT use the user's votings path; the PUT appends the
        // id.
        int id = rest.postForObject(votings + ".json", wrapper, VoteCreatedData.class).getVoteId();
        for (int i = 0; i < photos; i++) {
            Photo photo = new Photo();
            photo.setLargeURL(photoUrl);
            PhotoWrapper photoWrapper = new PhotoWrapper();
            photoWrapper.setPhotoApiToken(AppConfig.API_TOKEN);
            photoWrapper.setPhoto(photo);
            rest.postForObject(AppConfig.API_BASE_PATH + "api/v1/votings/" + id + "/photos.json", photoWrapper, PhotoAddToVoteResponse.class);
        }
        voting.setVoteActive(true);
        rest.put(votings + "/" + id + ".json", wrapper);
        return id;
    }

    /**
     * Looks only at rows that are currently laid out as list children. A row scrolled off screen
     * returns null, just like a missing one.
     */
    private static View row(ListView list, String description) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tvDescription);
            if (tv != null && description.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Accepts a null row so that it can be called directly on row()'s result inside polling
     * conditions.
     */
    private static boolean shown(View row, int id) {
        View v = row == null ? null : row.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsOthersVotingsWithTheirPhotos() throws Exception {
        seedVoting(OTHER_USER, "one photo", 1);
        seedVoting(OTHER_USER, "three photos", 3);
        launch();
        // The one-photo row shows vote buttons, and the three-photo row shows its third photo.
        TestHost.idleUntil(() -> shown(row(list, "one photo"), R.id.ibVoteUp) && shown(row(list, "three photos"), R.id.ivThirdPhoto));
        View three = row(list, "three photos");
        assertNotNull(((ImageView) three.findViewById(R.id.ivFirstPhoto)).getDrawable());
        // A voting with several photos is voted by tapping a photo, so its row has no up button.
        assertFalse(shown(three, R.id.ibVoteUp));
    }

    /**
     * Lists the voting's photos from the server in server order and returns the vote count of the
     * photo at the given index.
     */
    private int votes(int votingId, int photo) {
        return (int) rest.getForObject(AppConfig.API_BASE_PATH + "api/v1/votings/" + votingId + "/photos.json?token="
                + AppConfig.API_TOKEN, Photo[].class)[photo].getVotesCount();
    }

    private void launch() {
        // Built with setup(), so the activity has been created, started, resumed and laid out
        // before the list is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.lvVoteList);
    }

    @Test
    public void photoTapAsksThenVotesAndShowsRanks_dontAskAgainSkipsTheQuestion() throws Exception {
        int three = seedVoting(OTHER_USER, "three photos", 3);
        int two = seedVoting(OTHER_USER, "two photos", 2);
        launch();
        TestHost.idleUntil(() -> shown(row(list, "three photos"), R.id.ivThirdPhoto) && shown(row(list, "two photos"), R.id.ivSecondPhoto));

        row(list, "three photos").findViewById(R.id.ivSecondPhoto).performClick();
        // A condition that is already true makes idleUntil a single idle pass, which is enough for
        // the click's dialog to be committed.
        TestHost.idleUntil(() -> true);
        DialogFragment question = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DeleteQuestionDialog");
        assertTrue(question.getDialog().isShowing());
        // Tapping a photo only asks the question; nothing has been sent yet.
        assertEquals(0, votes(three, 1));
        CheckBox dontAsk = (CheckBox) question.getDialog().findViewById(R.id.cbDontAskAgain);
        assertEquals(View.VISIBLE, dontAsk.getVisibility());
        dontAsk.performClick();
        question.getDialog().findViewById(R.id.btnDialogOk).performClick();
        // Ticking "don't ask again" and confirming sends the vote; the row then switches to the
        // ranking layout.
        TestHost.idleUntil(() -> shown(row(list, "three photos"), R.id.tvFirstPosition));
        assertEquals(1, votes(three, 1));
        View ranked = row(list, "three photos");
        assertEquals(R.id.voteListItemWithResults, ranked.getId());
        assertTrue(shown(ranked, R.id.tvSecondPosition) && shown(ranked, R.id.tvThirdPosition));
        assertFalse(question.isAdded());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_vote_avaliable)));

        // Because "don't ask again" was ticked earlier, this tap on the other voting votes
        // immediately with no question dialog.
        row(list, "two photos").findViewById(R.id.ivFirstPhoto).performClick();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DeleteQuestionDialog"));
        TestHost.idleUntil(() -> shown(row(list, "two photos"), R.id.tvFirstPosition));
        assertEquals(1, votes(two, 0));
    }

    /**
     * Posts a vote on behalf of the given Facebook id straight to the server for the photo at the
     * given index. The photo's id is looked up first because votes are posted per photo.
     */
    private void seedVote(int votingId, int photo, String facebookId, boolean value) {
        int photoId = rest.getForObject(AppConfig.API_BASE_PATH + "api/v1/votings/" + votingId + "/photos.json?token="
                + AppConfig.API_TOKEN, Photo[].class)[photo].getPhotoId();
        VoteToPost vote = new VoteToPost();
        vote.setFacebookId(facebookId);
        vote.setValue(value);
        VoteToPostWrapper wrapper = new VoteToPostWrapper();
        wrapper.setToken(AppConfig.API_TOKEN);
        wrapper.setVoteToPost(vote);
        rest.postForObject(AppConfig.API_BASE_PATH + "api/v1/photos/" + photoId + "/votes.json", wrapper, VoteToPostResponse.class);
    }

    private DialogFragment loading() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loadingDialog");
    }

    @Test
    public void upDownVotesOnceAndShowsPercentages() throws Exception {
        int one = seedVoting(OTHER_USER, "one photo", 1);
        seedVote(one, 0, "901", true);
        seedVote(one, 0, "902", true);
        launch();
        // Polling waits for the down button because a one-photo row offers both up and down votes.
        TestHost.idleUntil(() -> shown(row(list, "one photo"), R.id.ibVoteDown));
        View votable = row(list, "one photo");
        // The server handles requests under its instance lock, so it answers only after both taps
        // and the loading dialog's first frame, as a device draws before a network reply.
        synchronized (server) {
            votable.findViewById(R.id.ibVoteDown).performClick();
            votable.findViewById(R.id.ibVoteUp).performClick();
            TestHost.idleUntil(() -> loading() != null && loading().isVisible());
        }
        // Only the first tap is accepted; the second shows the vote-unavailable toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_vote_unavaliable)));
        TestHost.idleUntil(() -> shown(row(list, "one photo"), R.id.tvResultsPositive));
        View results = row(list, "one photo");
        // Two seeded up votes and one counted tap make three in total, as asserted below. Two of
        // three is 66.67%, shown as 66%, and the negative share is the remaining 34%, so the two
        // always add up to 100.
        assertEquals("66%", ((TextView) results.findViewById(R.id.tvResultsPositive)).getText().toString());
        assertEquals("34%", ((TextView) results.findViewById(R.id.tvResultsNegative)).getText().toString());
        assertEquals(3, votes(one, 0));
        // The loading dialog is gone once the answer has been handled.
        assertNull(loading());
    }

    @Test
    public void ownVotingAndVotingAlreadyVotedOnTheServerAreRefused() throws Exception {
        // Stores a local user whose API id, 4242, is used both as the owner of "my voting" and as
        // the voter id posted by seedVote.
        User me = new User(1L, "Me", "City", "me@example.com", "4242");
        UserRepository.insertOrUpdate(RuntimeEnvironment.getApplication(), me);
        UserDataStore.setUserApiId(RuntimeEnvironment.getApplication(), 4242);
        int mine = seedVoting(4242, "my voting", 2);
        int voted = seedVoting(OTHER_USER, "voted elsewhere", 2);
        // The server already holds this user's vote on photo 0 of the other voting, while the
        // app's local state knows nothing of it.
        seedVote(voted, 0, "4242", true);
        launch();
        TestHost.idleUntil(() -> shown(row(list, "my voting"), R.id.ivSecondPhoto) && shown(row(list, "voted elsewhere"), R.id.ivSecondPhoto));

        row(list, "my voting").findViewById(R.id.ivFirstPhoto).performClick();
        TestHost.idleUntil(() -> true);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_its_your_vote)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DeleteQuestionDialog"));

        row(list, "voted elsewhere").findViewById(R.id.ivSecondPhoto).performClick();
        TestHost.idleUntil(() -> true);
        DialogFragment question = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DeleteQuestionDialog");
        question.getDialog().findViewById(R.id.btnDialogOk).performClick();
        // The server refuses the vote; the row nonetheless switches to the results layout.
        TestHost.idleUntil(() -> row(list, "voted elsewhere").getId() == R.id.voteListItemWithResults);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_vote_unavaliable)));
        assertFalse(question.isAdded());
        // Photo 0 of the voted voting is left out because it holds the seeded vote; every other
        // count must still be zero.
        assertEquals(0, votes(mine, 0) + votes(mine, 1) + votes(voted, 1));
    }

    /** Opens the preview from the row's zoom button and shows page {@code page} of its pager. */
    private PreviewVoteActivity zoom(View row, int page) {
        row.findViewById(R.id.ibZoom).performClick();
        // The list starts the preview for a result, and Robolectric only records the intent, so
        // the activity is built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        previewController = Robolectric.buildActivity(PreviewVoteActivity.class, intent).setup();
        PreviewVoteActivity preview = previewController.get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.vpPager);
        pager.setCurrentItem(page);
        TestHost.idleUntil(() -> pageView(preview, page) != null && shown(pageView(preview, page), R.id.ivPagerImage));
        return preview;
    }

    private static View pageView(PreviewVoteActivity preview, int page) {
        // Finds a pager page by the tag that FragmentPagerAdapter gives its fragments, formed from
        // the pager id and the position.
        Fragment f = preview.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPager + ":" + page);
        return f == null ? null : f.getView();
    }

    /** Hands the preview's result back to the list, as Android does when it finishes. */
    private void returnResult(PreviewVoteActivity preview) {
        // Waits until the preview calls finish, then delivers its result code and data to the
        // list's activity.
        TestHost.idleUntil(preview::isFinishing);
        shadowOf(main).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
    }

    @Test
    public void zoomOpensThePagerWhereAVoteUpdatesTheRow() throws Exception {
        int three = seedVoting(OTHER_USER, "three photos", 3);
        int one = seedVoting(OTHER_USER, "one photo", 1);
        launch();
        TestHost.idleUntil(() -> shown(row(list, "three photos"), R.id.ivThirdPhoto) && shown(row(list, "one photo"), R.id.ibVoteUp));

        PreviewVoteActivity preview = zoom(row(list, "three photos"), 2);
        assertEquals(3, ((ViewPager) preview.findViewById(R.id.vpPager)).getAdapter().getCount());
        assertEquals("three photos", ((TextView) preview.findViewById(R.id.tvVoteDescription)).getText().toString());
        View photo = pageView(preview, 2).findViewById(R.id.ivPagerImage);
        // Expects the pager image to be square and laid out with a non-zero width.
        assertTrue(photo.getWidth() > 0 && photo.getWidth() == photo.getHeight());
        photo.performClick();
        TestHost.idleUntil(() -> true);
        DialogFragment question = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("DeleteQuestionDialog");
        // The preview's question dialog hides the "don't ask again" box.
        assertEquals(View.GONE, question.getDialog().findViewById(R.id.cbDontAskAgain).getVisibility());
        question.getDialog().findViewById(R.id.btnDialogOk).performClick();
        returnResult(preview);
        TestHost.idleUntil(() -> shown(row(list, "three photos"), R.id.tvFirstPosition));
        // The vote from page 2 of the preview lands on photo index 2 on the server.
        assertEquals(1, votes(three, 2));

        preview = zoom(row(list, "one photo"), 0);
        assertTrue(shown(pageView(preview, 0), R.id.ibVoteDown));
        pageView(preview, 0).findViewById(R.id.ibVoteUp).performClick();
        returnResult(preview);
        TestHost.idleUntil(() -> shown(row(list, "one photo"), R.id.tvResultsPositive));
        // The only vote on this voting is an up vote, so the positive share is 100%.
        assertEquals("100%", ((TextView) row(list, "one photo").findViewById(R.id.tvResultsPositive)).getText().toString());
        assertEquals(1, votes(one, 0));

        // Results rows open the pager without voting: places for several photos, shares for one.
        preview = zoom(row(list, "three photos"), 1);
        assertEquals("2", ((TextView) pageView(preview, 1).findViewById(R.id.tvResultsPlace)).getText().toString());
        assertTrue(shown(pageView(preview, 1), R.id.tvResultsPlace));
        assertFalse(shown(pageView(preview, 1), R.id.flResultsPositive) || shown(pageView(preview, 1), R.id.ibVoteUp));
        // The place comes back when the preview is made again, as after a rotation.
        PreviewVoteActivity rotated = previewController.recreate().get();
        TestHost.idleUntil(() -> shown(pageView(rotated, 1), R.id.tvResultsPlace));
        assertEquals("2", ((TextView) pageView(rotated, 1).findViewById(R.id.tvResultsPlace)).getText().toString());
        preview = zoom(row(list, "one photo"), 0);
        // A single-photo voting in results mode shows up and down shares rather than a place.
        assertTrue(shown(pageView(preview, 0), R.id.flResultsPositive) && !shown(pageView(preview, 0), R.id.tvResultsPlace));
        assertEquals("0%", ((TextView) pageView(preview, 0).findViewById(R.id.tvResultsNegative)).getText().toString());
    }

    @Test
    public void emptyServerShowsTheEmptyScreen_stoppedServerTheErrorScreenWhoseRefreshReloads() throws Exception {
        launch();
        // With no votings, the empty screen replaces the list view entirely.
        TestHost.idleUntil(() -> main.findViewById(R.id.tvEmptyList) != null);
        assertNull(main.findViewById(R.id.lvVoteList));

        // Every request made after this point fails.
        server.stop();
        main.findViewById(R.id.btnCreateVote).performClick();
        // A list that fails after its tab was left is dropped.
        TestHost.idleUntil(() -> true);
        main.findViewById(R.id.btnCommentOthers).performClick();
        TestHost.idleUntil(() -> true);
        main.findViewById(R.id.btnCreateVote).performClick();
        TestHost.idleUntil(() -> true);
        main.findViewById(R.id.btnCommentOthers).performClick();
        TestHost.idleUntil(() -> main.findViewById(R.id.ibRefresh) != null);
        // The new server starts without data, so the voting is seeded again before refreshing.
        server = ApiServer.startForApiProperty();
        seedVoting(OTHER_USER, "after refresh", 1);
        main.findViewById(R.id.ibRefresh).performClick();
        TestHost.idleUntil(() -> main.findViewById(R.id.lvVoteList) != null
                && shown(row((ListView) main.findViewById(R.id.lvVoteList), "after refresh"), R.id.ibVoteUp));
        // A successful refresh removes the error screen's refresh button.
        assertNull(main.findViewById(R.id.ibRefresh));
    }

    @Test
    public void scrollingNearTheEndAsksForTheNextFifteen() throws Exception {
        // Seeded in reverse order, so the first page of 15 holds votings 1 to 15, and voting 16
        // arrives only with the next page.
        for (int i = 16; i >= 1; i--) {
            seedVoting(OTHER_USER, "voting " + i, 1);
        }
        launch();
        TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
        int last;
        // Scrolls 40 px at a time until the adapter has grown past 15 rows.
        do {
            list.scrollListBy(40);
            // what the scroll listener saw; rows still loading their photos grow afterwards
            last = list.getLastVisiblePosition();
            TestHost.idleUntil(() -> true);
        } while (list.getAdapter().getCount() == 15);
        // The next page is requested when the last visible row is at index 11, four rows before
        // the last loaded row at index 14.
        assertEquals(11, last);
        // The sixteenth row may exist before its data does, so the poll also waits for its vote to
        // be set.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 16 && ((VoteListObject) list.getAdapter().getItem(15)).getVote() != null);
        assertEquals("voting 16", ((VoteListObject) list.getAdapter().getItem(15)).getVote().getVoteDescription());
    }

    @Test
    public void zoomBeforeTheRowsPhotoLoadedShowsNoSharesInThePager() throws Exception {
        // The photo is uploaded only after the list has tried to load it, so the row never saw it.
        photoUrl = AppConfig.API_BASE_PATH + "uploads/1/big.jpg";
        int id = seedVoting(OTHER_USER, "voted before", 1);
        seedVote(id, 0, "901", true);
        seedVote(id, 0, "902", false);
        // Marks the voting as already voted in the app's local store, so its row opens in the
        // results layout.
        UserDataStore.setIdStateToVoted(RuntimeEnvironment.getApplication(), id);
        launch();
        TestHost.idleUntil(() -> row(list, "voted before") != null && row(list, "voted before").getId() == R.id.voteListItemWithResults);
        // Expects the server to store this first upload at the URL the voting was seeded with,
        // before the upload existed.
        assertEquals(photoUrl, upload());
        PreviewVoteActivity preview = zoom(row(list, "voted before"), 0);
        assertFalse(shown(pageView(preview, 0), R.id.flResultsPositive) || shown(pageView(preview, 0), R.id.flResultsNegative));
    }

    @Test
    public void failedVotesCloseTheLoadingDialogAndCanBeSentAgain() throws Exception {
        int id = seedVoting(OTHER_USER, "one photo", 1);
        launch();
        TestHost.idleUntil(() -> shown(row(list, "one photo"), R.id.ibVoteUp));
        PreviewVoteActivity preview = zoom(row(list, "one photo"), 0);
        // Stopping the server makes both vote attempts below fail.
        server.stop();
        row(list, "one photo").findViewById(R.id.ibVoteUp).performClick();
        TestHost.idleUntil(() -> loading() != null);
        // After a failed vote, the loading dialog appears and then closes again.
        TestHost.idleUntil(() -> loading() == null);
        pageView(preview, 0).findViewById(R.id.ibVoteUp).performClick();
        TestHost.idleUntil(() -> preview.getSupportFragmentManager().findFragmentByTag("loadingDialog") != null);
        TestHost.idleUntil(() -> preview.getSupportFragmentManager().findFragmentByTag("loadingDialog") == null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.dialog_error_connection)));
        // A failed vote neither closes the preview nor marks the voting as voted locally.
        assertFalse(preview.isFinishing() || UserDataStore.checkIfIdStateIsVoted(main, id));
        // Started again so that tearDown has a running server to stop.
        server = ApiServer.startForApiProperty();
    }

    @Test
    public void rowWhosePhotosFailedAsksForThemAgainWhenDrawnAgain() throws Exception {
        for (int i = 3; i >= 1; i--) {
            seedVoting(OTHER_USER, "voting " + i, 1);
        }
        launch();
        TestHost.idleUntil(() -> shown(row(list, "voting 2"), R.id.ibVoteUp));
        List<Object> finished = new ArrayList<>();
        RequestQueue.RequestFinishedListener<Object> listener = finished::add;
        // The adapter's private Volley queue; counting finished requests shows when the failed
        // photo request has completed.
        RequestQueue queue = ReflectionHelpers.getField(list.getAdapter(), "requestQueue");
        queue.addRequestFinishedListener(listener);
        server.stop();
        // The third row is drawn and its photos are asked for in vain.
        list.scrollListBy(300);
        TestHost.idleUntil(() -> finished.size() == 1);
        queue.removeRequestFinishedListener(listener);
        // The fresh server is empty, so the same three votings are seeded again, in the same
        // order, before the row is redrawn.
        server = ApiServer.startForApiProperty();
        for (int i = 3; i >= 1; i--) {
            seedVoting(OTHER_USER, "voting " + i, 1);
        }
        list.scrollListBy(-300);
        // Scrolling away and back redraws the third row, which then requests its photos again.
        list.scrollListBy(300);
        TestHost.idleUntil(() -> shown(row(list, "voting 3"), R.id.ibVoteUp));
    }

    @Test
    public void voteAnsweredWhileTheRowsPhotoIsDrawnAgainShowsTheResults() throws Exception {
        int one = 0;
        for (int i = 3; i >= 1; i--) {
            one = seedVoting(OTHER_USER, "voting " + i, 1);
        }
        launch();
        TestHost.idleUntil(() -> shown(row(list, "voting 1"), R.id.ibVoteUp));
        row(list, "voting 1").findViewById(R.id.ibVoteUp).performClick();
        // While the vote is sent, a fling pauses the photo loads and the row is drawn again, its
        // photo no longer in memory.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().pause();
        list.scrollListBy(300);
        list.scrollListBy(-300);
        View again = row(list, "voting 1");
        // Waits until the server has recorded the vote before holding its lock.
        while (votes(one, 0) == 0) {
            Thread.sleep(10);
        }
        // While the lock is held, the server answers no further request, so the toast and the
        // photo must both appear before any further reply.
        synchronized (server) {
            // The vote's answer drops the row's photos and asks for them again; the photo loads first.
            TestHost.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.toast_vote_avaliable)));
            ImageLoader.getInstance().resume();
            TestHost.idleUntil(() -> again.findViewById(R.id.ivFirstPhoto).getVisibility() == View.VISIBLE);
        }
        // After the lock is released, the row finally reaches the results layout.
        TestHost.idleUntil(() -> shown(row(list, "voting 1"), R.id.tvResultsPositive));
    }
}
