/*
 * Tests the "my votings" list. Votings are seeded on the local ApiServer over REST, then the app
 * signs in and must show the user's active votings with their results. It must ask before
 * deleting, keep rows whose delete fails or is answered late, open a preview on zoom, show an
 * empty screen, and recover after a failed load. seedVoting builds server state with the app's own
 * RestTemplate and photo upload. logInToMyVotings walks MainActivity through the login to the
 * list, and row and shownRow find list rows by their description after forcing a layout. tearDown
 * destroys the activity only when a test built one.
 */
package pl.melvodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import apiserver.ApiServer;
import pl.melvodex.android.backend.processor.BaseUploadProcessor;
import pl.melvodex.android.backend.processor.PhotoUploadProcessor;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewVoteActivity;
import pl.melvodex.android.ui.fragment.EmptyListFragment;

@RunWith(RobolectricTestRunner.class)
public class MyVotingsTest {

    /**
     * Every seed and check request goes to this versioned base under the app's configured API
     * path.
     */
    private static final String API = AppConfig.API_BASE_PATH + "api/v1/";
    /**
     * Taken from the app's upload processor, so seeded data is encoded as the app encodes it.
     */
    private final RestTemplate rest = BaseUploadProcessor.getRestTemplate();
    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Session.setActiveSession(null);
        server = ApiServer.startForApiProperty();
        TestHost.bindSpiceService();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** A voting of the stand-in user, sent with the app's JSON (create, upload, attach, activate); votes[i] by others on photo i. */
    private int seedVoting(String description, boolean active, boolean[]... votes) throws Exception {
        // Created inactive with feed id "0"; photos are attached before any activation. The JSON
        // id comes back as an Integer.
        Map<?, ?> voting = rest.postForObject(API + "users/100001/votings.json", Map.of("token", AppConfig.API_TOKEN,
                "voting", Map.of("description", description, "active", false, "fb_feed_id", "0")), Map.class);
        int id = (Integer) voting.get("id");
        // Voter ids increase across every vote of one voting, so no two votes share a facebook_id.
        // For example, votes {true, true, false} use 200100, 200101 and 200102.
        int voter = 200100;
        List<Object> photoIds = new ArrayList<>();
        for (boolean[] photoVotes : votes) {
            File jpeg = File.createTempFile("photo", ".jpg");
            TestHost.writeJpeg(jpeg, 40, 40);
            // Each photo is a 40 by 40 JPEG uploaded as the app would upload it, and its big
            // picture URL is used for all three sizes.
            String url = new PhotoUploadProcessor().uploadPhoto(jpeg.getAbsolutePath()).getBigPictureUrl();
            Map<?, ?> photo = rest.postForObject(API + "votings/" + id + "/photos.json", Map.of("token", AppConfig.API_TOKEN,
                    "photo", Map.of("large_url", url, "medium_url", url, "small_url", url)), Map.class);
            photoIds.add(photo.get("id"));
        }
        // Only active votings are switched on, now with feed id "7"; inactive ones stay as
        // created.
        if (active) {
            rest.put(API + "users/100001/votings/" + id + ".json", Map.of("token", AppConfig.API_TOKEN,
                    "voting", Map.of("description", description, "active", true, "fb_feed_id", "7")));
        }
        // votes[i] is cast on the i-th created photo, with true as an up vote.
        for (int i = 0; i < votes.length; i++) {
            for (boolean up : votes[i]) {
                rest.postForObject(API + "photos/" + photoIds.get(i) + "/votes.json", Map.of("token", AppConfig.API_TOKEN,
                        "vote", Map.of("facebook_id", String.valueOf(voter++), "value", up)), Map.class);
            }
        }
        return id;
    }

    private List<?> serverVotings() {
        // Lists every voting of the user on the server, active or not. The tests use it to see
        // what a delete really removed.
        return rest.getForObject(API + "users/100001/votings.json", List.class);
    }

    /** Launches the app, taps "others about me" and logs in through the login screen. */
    private void logInToMyVotings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestHost.awaitFirstList(activity);
        activity.findViewById(R.id.btnOthersAboutMe).performClick();
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnLoginToFacebook) != null);
        activity.findViewById(R.id.btnLoginToFacebook).performClick();
        // Waits until the main screen has switched to the user's votings after the login round
        // trip.
        TestHost.idleUntil(() -> activity.getCurrentState() == MainActivity.STATE_MY_VOTINGS_FRAGMENT);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lvVoteList);
    }

    /** The list row showing the voting with this description, or null. */
    private View row(String description) {
        ListView list = list();
        // Before the list fragment exists there is no list, and the caller's wait treats that as
        // "not shown yet".
        if (list == null) {
            return null;
        }
        // Lays the list out as the device's next frame would.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tvDescription);
            // Rows are matched on their exact description text, and children without a description
            // view are skipped.
            if (text != null && description.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private View shownRow(String description) {
        // A row counts as shown only once its first photo is visible, that is, once its photos
        // have loaded.
        TestHost.idleUntil(() -> row(description) != null
                && row(description).findViewById(R.id.ivFirstPhoto).getVisibility() == View.VISIBLE);
        return row(description);
    }

    @Test
    public void listsOwnActiveVotingsWithResults() throws Exception {
        seedVoting("One photo?", true, new boolean[] {true, true, false});
        seedVoting("Which one?", true, new boolean[] {true}, new boolean[] {true, true});
        // This voting stays inactive, so it must not be listed.
        seedVoting("Not published?", false, new boolean[] {});
        logInToMyVotings();

        View single = shownRow("One photo?");
        // Two up votes out of three show as 66% and the rest as 34%, so the two figures add up to
        // 100.
        assertEquals("66%", ((TextView) single.findViewById(R.id.tvResultsPositive)).getText().toString());
        assertEquals("34%", ((TextView) single.findViewById(R.id.tvResultsNegative)).getText().toString());
        View ranked = shownRow("Which one?");
        // The second position becomes visible only once the second photo's ranking is drawn.
        TestHost.idleUntil(() -> row("Which one?").findViewById(R.id.tvSecondPosition).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ranked.findViewById(R.id.tvFirstPosition).getVisibility());
        // Ranked by votes: the second photo (upload 3, two votes) comes first.
        assertTrue(((String) ranked.findViewById(R.id.ibZoom).getTag(R.id.tag_first_photo_url)).endsWith("/uploads/3/big.jpg"));
        // A voting with several photos shows rankings instead of a positive share.
        assertEquals(View.GONE, ranked.findViewById(R.id.tvResultsPositive).getVisibility());
        // Only the two active votings are listed.
        assertEquals(2, list().getAdapter().getCount());
    }

    private DialogFragment shownDeleteDialog() {
        // Both the fragment and its dialog must exist before a button inside it can be tapped.
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DeleteVoteDialog") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeleteVoteDialog")).getDialog() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeleteVoteDialog");
    }

    private void tapDialogButton(int id) {
        DialogFragment dialog = shownDeleteDialog();
        dialog.getDialog().findViewById(id).performClick();
    }

    @Test
    public void deleteAsksAndDeletesOnlyOnOk() throws Exception {
        // The empty description is checked after the delete, once this row has moved up into the
        // second place.
        seedVoting("", true, new boolean[] {true});
        int gone = seedVoting("Gone already?", true, new boolean[] {true});
        seedVoting("Delete me?", true, new boolean[] {true});
        logInToMyVotings();

        View delete = shownRow("Delete me?").findViewById(R.id.ibDeleteVote);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        tapDialogButton(R.id.btnDialogCancel);
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DeleteVoteDialog") == null);
        // Cancel must neither reach the server nor change the list.
        assertEquals(3, serverVotings().size());
        assertEquals(3, list().getAdapter().getCount());

        // A delete the server refuses keeps the row and closes the dialog.
        rest.exchange(API + "users/100001/votings/" + gone + "?token=" + AppConfig.API_TOKEN, HttpMethod.DELETE, null, Map.class);
        shownRow("Gone already?").findViewById(R.id.ibDeleteVote).performClick();
        tapDialogButton(R.id.btnDialogOk);
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DeleteVoteDialog") == null);
        assertEquals(3, list().getAdapter().getCount());

        shownRow("Delete me?").findViewById(R.id.ibDeleteVote).performClick();
        tapDialogButton(R.id.btnDialogOk);
        // The server held three votings: one was deleted directly, one by the app, so one remains.
        // The list drops only the row whose delete succeeded.
        TestHost.idleUntil(() -> list().getAdapter().getCount() == 2);
        assertEquals(1, serverVotings().size());
        assertNull(row("Delete me?"));
        assertNotNull(row("Gone already?"));
        // The row moved up into the second place shows its voting's empty description.
        assertEquals("", ((TextView) list().getChildAt(1).findViewById(R.id.tvDescription)).getText().toString());
    }

    @Test
    public void deleteAnsweredWhileALaterRowsPhotosLoadKeepsThemWithTheirVoting() throws Exception {
        // Seeded oldest first, so "First?" is the top row and "Third?" falls outside the two that
        // fit.
        seedVoting("Third?", true, new boolean[] {true});
        seedVoting("Second?", true, new boolean[] {true});
        seedVoting("First?", true, new boolean[] {true});
        logInToMyVotings();
        // Two rows fit on the screen; the third asks for its photos when it is drawn.
        TestHost.idleUntil(() -> list() != null && list().getChildCount() > 0 && list().getChildAt(0).getId() == R.id.voteListItemWithResults);
        assertEquals(2, list().getChildCount());
        list().getChildAt(0).findViewById(R.id.ibDeleteVote).performClick();
        tapDialogButton(R.id.btnDialogOk);
        // Polls the server directly rather than the looper, until the app's delete has reached it
        // (three votings down to two).
        while (serverVotings().size() != 2) {
            Thread.sleep(10);
        }
        synchronized (server) {
            // Drawing the third row asks for its photos while the delete's answer waits.
            row("Third?");
            TestHost.idleUntil(() -> list().getAdapter().getCount() == 2);
        }
        // After the block, the third row's photos must still arrive and show under their own
        // voting.
        shownRow("Third?");
        assertNull(row("First?"));
    }

    @Test
    public void zoomOpensPreviewWithoutVotingButtons() throws Exception {
        seedVoting("One photo?", true, new boolean[] {true, true, false});
        logInToMyVotings();

        // The zoom starts PreviewVoteActivity. The intent is captured and built by hand.
        shownRow("One photo?").findViewById(R.id.ibZoom).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewVoteActivity.class.getName(), intent.getComponent().getClassName());
        PreviewVoteActivity preview = Robolectric.buildActivity(PreviewVoteActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> preview.findViewById(R.id.ivPagerImage) != null
                && preview.findViewById(R.id.ivPagerImage).getVisibility() == View.VISIBLE);
        // A preview opened from the user's own votings hides both voting buttons but keeps the
        // results.
        assertEquals(View.GONE, preview.findViewById(R.id.ibVoteUp).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.ibVoteDown).getVisibility());
        assertEquals("66%", ((TextView) preview.findViewById(R.id.tvResultsPositive)).getText().toString());
        assertEquals("One photo?", ((TextView) preview.findViewById(R.id.tvVoteDescription)).getText().toString());
    }

    @Test
    public void userWithoutActiveVotingSeesEmptyList() throws Exception {
        seedVoting("Not published?", false, new boolean[] {});
        logInToMyVotings();
        // With no active voting, the empty-list fragment replaces the votings fragment.
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("EmptyList_Fragment") instanceof EmptyListFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MyVotings_Fragment"));
    }

    @Test
    public void failedListShowsErrorScreenWhoseRefreshLoadsIt() throws Exception {
        logInToMyVotings();
        // Stopped after login, so the list reloads on the tab switches below fail.
        server.stop();
        activity.findViewById(R.id.btnCreateVote).performClick();
        // A list that fails after its tab was left is dropped.
        TestHost.idleUntil(() -> true);
        activity.findViewById(R.id.btnOthersAboutMe).performClick();
        TestHost.idleUntil(() -> true);
        activity.findViewById(R.id.btnCreateVote).performClick();
        TestHost.idleUntil(() -> true);
        activity.findViewById(R.id.btnOthersAboutMe).performClick();
        // The error screen is recognised by its refresh button.
        TestHost.idleUntil(() -> activity.findViewById(R.id.ibRefresh) != null);

        // The new server is stored in the field, so tearDown stops this one.
        server = ApiServer.startForApiProperty();
        seedVoting("Back again?", true, new boolean[] {true});
        // Refresh must reload from the restarted server and show the new voting.
        activity.findViewById(R.id.ibRefresh).performClick();
        shownRow("Back again?");
    }
}
