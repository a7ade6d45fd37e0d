/*
 * Exercises Facebook sign-in from MainActivity against the local ApiServer. It covers the "others
 * about me" login path with the stored user and API id, the publish-permission checks in FbUtils,
 * and the Open Graph post made by CreateFbVoteRequest. setUp clears the session, starts the
 * server, binds the spice service and builds MainActivity. It waits for the first list and then
 * empties the analytics tracker's sent hits, so each test inspects only the hits it causes.
 * openSession signs in through the activity directly instead of the buttons.
 */
package pl.melvodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.Session;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.VoteCreatedData;
import pl.melvodex.android.backend.data.model.database.User;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.request.CreateFbVoteRequest;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.utils.FbUtils;
import pl.melvodex.android.ui.utils.UserDataStore;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        Session.setActiveSession(null);
        server = ApiServer.startForApiProperty();
        TestHost.bindSpiceService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestHost.awaitFirstList(activity);
        // Hits already sent while MainActivity started are dropped, so the screen-name check below
        // sees only this test's hits.
        tracker = GoogleAnalytics.getInstance(activity).getTracker(activity.getString(R.string.ga_trackingId));
        tracker.getSentHits().clear();
    }

    @After
    public void tearDown() {
        // The activity is taken down before the server stops, so it is no longer running when the
        // API goes away.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void othersAboutMeLogsInThroughFacebookAndOpensMyVotings() {
        activity.findViewById(R.id.btnOthersAboutMe).performClick();
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnLoginToFacebook) != null);
        assertEquals(MainActivity.STATE_LOGIN_FRAGMENT, activity.getCurrentState());
        // "&cd=" carries the screen name in the analytics hit, so the login screen must report
        // itself by that name.
        assertTrue(tracker.getSentHits().toString().contains("&cd=Login to facebook window"));

        activity.findViewById(R.id.btnLoginToFacebook).performClick();
        // Both conditions are needed: the API id is stored before the screen switches to the
        // votings.
        TestHost.idleUntil(() -> UserDataStore.getUserApiId(activity) != -1
                && activity.getCurrentState() == MainActivity.STATE_MY_VOTINGS_FRAGMENT);

        User user = UserRepository.getUserForId(activity, 1);
        assertEquals("Test User", user.getName());
        assertEquals("Warsaw, Poland", user.getCity());
        assertEquals("test.user@example.com", user.getEmail());
        assertEquals("100001", user.getFacebook_id());
        assertEquals(100001L, UserDataStore.getUserApiId(activity));

        // With the session open, the button goes straight to the votings.
        activity.findViewById(R.id.btnCommentOthers).performClick();
        // No idling happens before the assertion, so with an open session the switch must happen
        // within the click itself.
        activity.findViewById(R.id.btnOthersAboutMe).performClick();
        assertEquals(MainActivity.STATE_MY_VOTINGS_FRAGMENT, activity.getCurrentState());
    }

    private void openSession() {
        activity.loginToFacebook();
        // Returns only once the API id is stored, which the tests take as the session being open.
        TestHost.idleUntil(() -> UserDataStore.getUserApiId(activity) != -1);
    }

    @Test
    public void publishPermissionsAreRequestedThenGranted() {
        // Without an open session nothing can be asked for.
        assertFalse(FbUtils.checkAndReauthorizePublishPermissions(activity, false));
        openSession();
        // With a session open but no publish permissions yet, the first check answers false while
        // it obtains them. The next line confirms that they were granted.
        assertFalse(FbUtils.checkAndReauthorizePublishPermissions(activity, false));
        assertTrue(Session.getActiveSession().getPermissions().containsAll(AppConfig.FACEBOOK_PUBLISH_PERMISSIONS));
        assertTrue(FbUtils.checkAndReauthorizePublishPermissions(activity, false));
        // Even with every permission granted, passing true makes the check answer false.
        assertFalse(FbUtils.checkAndReauthorizePublishPermissions(activity, true));
    }

    @Test
    public void openGraphPublishReportsPostIdOrError() {
        List<Message> messages = new ArrayList<>();
        // Messages go to the main looper, so the idling waits below are what deliver them.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message after dispatch, so a copy is kept for the
                // assertions.
                messages.add(Message.obtain(msg));
            }
        };
        VoteCreatedData vote = new VoteCreatedData();
        vote.setVoteId(7);
        // Without a session, the post must fail and report the reason under "error".
        CreateFbVoteRequest.createVote(handler, vote, new LoggedUserData(), activity);
        TestHost.idleUntil(() -> messages.size() == 1);
        assertEquals(CreateFbVoteRequest.MSG_ERROR, messages.get(0).what);
        assertNotNull(messages.get(0).getData().getString("error"));

        openSession();
        CreateFbVoteRequest.createVote(handler, vote, new LoggedUserData(), activity);
        // Messages accumulate across both calls, so the second answer is awaited as the second
        // entry.
        TestHost.idleUntil(() -> messages.size() == 2);
        assertEquals(CreateFbVoteRequest.MSG_VOTE_CREATED, messages.get(1).what);
        assertNotNull(messages.get(1).getData().getString("postId"));
    }
}
