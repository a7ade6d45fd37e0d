/*
 * Runs the app's RoboSpice requests end to end against an ApiServer started for each test, through
 * the SpiceManager of a MainActivity built by Robolectric. Tests sign users in with signIn, which
 * writes the local user and then logs in, and create votings from local database rows. They then
 * check what the list, photo, vote, check-in and store requests return. Every call goes through
 * run or fails, which pass a cache key and an expiry to answer. answer waits for the listener, and
 * run turns a failure into an AssertionError.
 */
package pl.melvodex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import com.facebook.Session;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.Photo;
import pl.melvodex.android.backend.data.model.Shop;
import pl.melvodex.android.backend.data.model.UploadPhotoResponseApi;
import pl.melvodex.android.backend.data.model.Vote;
import pl.melvodex.android.backend.data.model.VoteCreatedData;
import pl.melvodex.android.backend.data.model.facebook.UserFB;
import pl.melvodex.android.backend.data.model.facebook.UserWrapper;
import pl.melvodex.android.backend.data.model.database.User;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.backend.processor.PhotoUploadProcessor;
import pl.melvodex.android.backend.request.AddPhotoToVoteRequest;
import pl.melvodex.android.backend.request.CheckInForStoreIdRequest;
import pl.melvodex.android.backend.request.CreateVoteRequest;
import pl.melvodex.android.backend.request.DeleteVotingRequest;
import pl.melvodex.android.backend.request.GetAllVotesRequest;
import pl.melvodex.android.backend.request.GetPhotosFromVote;
import pl.melvodex.android.backend.request.GetShopMarkersRequest;
import pl.melvodex.android.backend.request.GetVotesForIdRequest;
import pl.melvodex.android.backend.request.LoginUserRequest;
import pl.melvodex.android.backend.request.UpdateVoteRequest;
import pl.melvodex.android.backend.request.VoteForPhotoRequest;
import pl.melvodex.android.ui.activity.MainActivity;

/** The app's requests, run by its SpiceManager against the API replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CoreApiTest {

    /**
     * A new server for every test, stopped in tearDown.
     */
    private ApiServer server;
    /**
     * Built in setUp; its SpiceManager from getContentManager() runs every request, and it is the
     * Context given to the repositories and requests.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.startForApiProperty();
        // Clears any active Facebook session, so a session left by an earlier test is not seen by
        // the new activity.
        Session.setActiveSession(null);
        TestHost.bindSpiceService();
        // setup() takes the activity through create, start and resume before any request is sent.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Created inactive, so missing from everyone's list but in its owner's (by Facebook id) until
    // the update activates it; only the owner can delete it.
    @Test
    public void votingLifecycle() throws Exception {
        LoggedUserData owner = signIn("100001");
        VoteCreatedData created = create(owner, "Red or blue?");
        int id = created.getVoteId();
        assertEquals("Red or blue?", created.getVoteDescription());
        assertNull(find(allVotes(0), id));
        Vote mine = find(votesOf(100001L), id);
        assertFalse(mine.isVoteActive());
        // The creator id is the numeric form of the Facebook id "100001" used to sign in.
        assertEquals(100001L, mine.getVoteCreatorId());

        // Every UpdateVoteRequest shares cache key 4; this works because an expiry of -1 means the
        // request is always sent.
        run(new UpdateVoteRequest(main, owner, created, "post-7"), 4, -1L);
        Vote listed = find(allVotes(0), id);
        assertTrue(listed.isVoteActive());
        assertEquals("post-7", listed.getVoteFBfeedId());
        // The update changes the active state and the feed id but keeps the description given at
        // creation.
        assertEquals("Red or blue?", listed.getVoteDescription());

        // This sign-in replaces the local user, and the voting it creates must not appear under
        // the first user's id.
        create(signIn("100002"), "Other");
        assertEquals(1, votesOf(100001L).size());
        // A delete sent with a Facebook id other than the creator's must fail, and leaves the
        // voting in place for the real delete below.
        assertTrue(fails(new DeleteVotingRequest(id, 100002L)));
        // A fresh request instance supplies the key; with a 300000 ms (five minute) expiry,
        // RoboSpice would answer from an entry cached under that key within five minutes instead
        // of calling the server, and none exists yet.
        run(new DeleteVotingRequest(id, 100001L), new DeleteVotingRequest(id, 100001L).getCacheKey(), 300000L);
        assertNull(find(allVotes(0), id));
        assertTrue(votesOf(100001L).isEmpty());
    }

    // Pages of 15, newest first, then an empty page that stops the client.
    @Test
    public void votingsComeInPagesNewestFirst() throws Exception {
        LoggedUserData owner = signIn("100001");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            VoteCreatedData created = create(owner, "Voting " + i);
            run(new UpdateVoteRequest(main, owner, created, "post"), 4, -1L);
            // Inserting at the front keeps ids newest first: after the loop, ids starts with the
            // 16th voting's id and ends with the first voting's id.
            ids.add(0, created.getVoteId());
        }
        // Offset 0 returns the 15 newest and offset 15 only the oldest, so the offset counts
        // votings, not pages.
        assertEquals(ids.subList(0, 15), idsOf(allVotes(0)));
        assertEquals(ids.subList(15, 16), idsOf(allVotes(15)));
        // Offset 30 is past the end and gives the empty list that stops the client.
        assertTrue(allVotes(30).isEmpty());
        // The owner's list pages the same way: offset 15 holds only the oldest voting.
        assertEquals(ids.subList(15, 16), idsOf(run(new GetVotesForIdRequest(15, 100001L), 1, -1L).getVoteList()));
    }

    // A vote counts once per voting and Facebook id, and only while the voting is active.
    @Test
    public void votesAreCountedOncePerVoting() throws Exception {
        LoggedUserData owner = signIn("100001");
        VoteCreatedData inactive = create(owner, "Not yet");
        // A photo in a voting that is never activated, used to show that votes there are refused.
        int hidden = addPhoto(inactive, "http://x/0.jpg");
        VoteCreatedData created = create(owner, "Which?");
        int first = addPhoto(created, "http://x/1.jpg");
        int second = addPhoto(created, "http://x/2.jpg");
        run(new UpdateVoteRequest(main, owner, created, "post"), 4, -1L);

        // A third Facebook id, so the voter is not the voting's owner.
        signIn("300001");
        assertEquals("Voting is inactive", vote(hidden, true));
        assertEquals("Vote saved", vote(first, true));
        // The refusal holds although the vote names another photo and the opposite value, so the
        // limit is one vote per voting, not per photo.
        assertEquals("Facebook user has already voted", vote(second, false));

        Photo[] photos = photosOf(created).toArray(new Photo[0]);
        // The photos are expected in the order they were added, so index 0 is the photo that was
        // voted for.
        assertEquals(first, photos[0].getPhotoId());
        assertEquals(1, photos[0].getVotesCount());
        // getVotePhoto holds the single votes; its one entry carries the true sent by vote(first,
        // true).
        assertTrue(photos[0].getVotePhoto()[0].isValue());
        assertEquals(0, photos[1].getVotesCount());
        // The refused vote left no record on the second photo.
        assertEquals(0, photos[1].getVotePhoto().length);
    }

    // The upload (as PhotoUploadService calls it) is served back byte for byte, then attached.
    @Test
    public void uploadedPhotoIsServedAndAttached() throws Exception {
        File jpeg = File.createTempFile("upload", ".jpg");
        TestHost.writeJpeg(jpeg, 60, 80);
        // The upload goes through PhotoUploadProcessor directly, outside the SpiceManager, and
        // returns both picture URLs.
        UploadPhotoResponseApi uploaded = new PhotoUploadProcessor().uploadPhoto(jpeg.getAbsolutePath());
        byte[] sent = Files.readAllBytes(jpeg.toPath());
        // Both URLs must serve exactly the bytes that were sent, for the large and the small
        // picture alike.
        assertArrayEquals(sent, fetch(uploaded.getBigPictureUrl().toString()));
        assertArrayEquals(sent, fetch(uploaded.getSmallPictureUrl().toString()));

        VoteCreatedData created = create(signIn("100001"), "Photo");
        // The same URLs are attached to a voting, and photosOf must return the large one
        // unchanged.
        run(new AddPhotoToVoteRequest(created, uploaded.getBigPictureUrl(), uploaded.getSmallPictureUrl()), 3, -1L);
        List<Photo> photos = photosOf(created);
        assertEquals(1, photos.size());
        assertEquals(uploaded.getBigPictureUrl(), photos.get(0).getLargeURL());
    }

    // Check-ins are recorded one after another; stores are those within the distance (km).
    @Test
    public void checkInsAndStoresNearby() throws Exception {
        // Check-in ids count up from 1 on this test's server; the scan check-in carries a code,
        // and the manual one carries null.
        assertEquals(1, run(new CheckInForStoreIdRequest(100001L, CheckInForStoreIdRequest.CHECKIN_SCAN, "qr-1"),
                "c1", -1L).getCheckInId());
        assertEquals(2, run(new CheckInForStoreIdRequest(100001L, CheckInForStoreIdRequest.CHECKIN_MANUAL, null),
                "c2", -1L).getCheckInId());

        // Within 1 km only one store is found, and 5 km adds two listed after it; the lists are
        // compared in order, not as sets.
        assertEquals(List.of("Melvo Store Centrum"), storesNear(1));
        assertEquals(List.of("Melvo Store Centrum", "Melvo Store Mokotow", "Melvo Store Praga"), storesNear(5));
    }

    private List<String> storesNear(int km) {
        // The same fixed position is used for every radius, so only the distance changes the
        // result; createHash supplies the cache key.
        GetShopMarkersRequest request = new GetShopMarkersRequest(52.2297, 21.0122, km);
        List<String> names = new ArrayList<>();
        for (Shop shop : run(request, request.createHash(), -1L).getShopList()) {
            names.add(shop.getName());
        }
        return names;
    }

    // The local user row 1 and the API login, as BaseLoginActivity stores and sends them.
    private LoggedUserData signIn(String facebookId) {
        // insertOrUpdate replaces row 1, so each sign-in overwrites the previous local user.
        UserRepository.insertOrUpdate(main, new User(1L, "User " + facebookId, "Warsaw", "u@example.com", facebookId));
        UserFB user = new UserFB();
        user.setUserFBId(facebookId);
        user.setUserName("User " + facebookId);
        UserWrapper wrapper = new UserWrapper();
        wrapper.setTokenAPI(AppConfig.API_TOKEN);
        wrapper.setUserFB(user);
        // The Facebook id's hashCode serves as the cache key, so different users do not share a
        // key.
        return run(new LoginUserRequest(wrapper), facebookId.hashCode(), -1L);
    }

    private VoteCreatedData create(LoggedUserData owner, String description) {
        // CreateVoteRequest gets only the local row id, so the description reaches the server
        // through this row, as the lifecycle test confirms by reading it back.
        pl.melvodex.android.backend.data.model.database.Vote local =
                new pl.melvodex.android.backend.data.model.database.Vote();
        local.setDescription(description);
        long localId = VotingRepository.insertOrUpdate(main, local);
        return run(new CreateVoteRequest(main, owner, localId), 2, -1L);
    }

    private int addPhoto(VoteCreatedData voting, String url) {
        // Big and small URL are the same string here; the returned photo id is what votes and
        // assertions refer to.
        return run(new AddPhotoToVoteRequest(voting, url, url), 3, -1L).getPhotoId();
    }

    private String vote(int photoId, boolean value) {
        VoteForPhotoRequest request = new VoteForPhotoRequest(main, photoId, value);
        // The key comes from the request itself; the returned message is the server's text that
        // the tests compare.
        return run(request, request.getCacheKey(), 300000L).getMessage();
    }

    private List<Photo> photosOf(VoteCreatedData voting) {
        // The key includes the voting id, so photos of different votings never share a cache
        // entry.
        return run(new GetPhotosFromVote(voting.getVoteId()), "photos" + voting.getVoteId(), -1L).getPhotoList();
    }

    private List<Vote> allVotes(int offset) {
        GetAllVotesRequest request = new GetAllVotesRequest(offset);
        return run(request, request.getCacheKey(), -1L).getVoteList();
    }

    private List<Vote> votesOf(long facebookId) {
        GetVotesForIdRequest request = new GetVotesForIdRequest(0, facebookId);
        return run(request, request.getCacheKey(), -1L).getVoteList();
    }

    /**
     * Linear search by id; null means not listed, which the tests use to prove a voting is absent.
     */
    private static Vote find(List<Vote> votes, int id) {
        for (Vote vote : votes) {
            if (vote.getVoteId() == id) {
                return vote;
            }
        }
        return null;
    }

    private static List<Integer> idsOf(List<Vote> votes) {
        List<Integer> ids = new ArrayList<>();
        for (Vote vote : votes) {
            ids.add(vote.getVoteId());
        }
        return ids;
    }

    /**
     * Reads the whole response body; try-with-resources closes the stream even when reading fails.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private boolean fails(SpiceRequest<?> request) {
        // The nanoTime suffix gives each call its own cache key; only a SpiceException counts as
        // failure, and any successful result returns false.
        return answer(request, "fails" + System.nanoTime(), -1L) instanceof SpiceException;
    }

    @SuppressWarnings("unchecked")
    private <T> T run(SpiceRequest<T> request, Object cacheKey, long expiry) {
        Object answer = answer(request, cacheKey, expiry);
        if (answer instanceof SpiceException) {
            // AssertionError takes the SpiceException as its cause, so the failure shows the
            // request's own error.
            throw new AssertionError((SpiceException) answer);
        }
        // The cast is unchecked, so a wrong T fails only as a ClassCastException where the caller
        // uses the value.
        return (T) answer;
    }

    // Runs the request on MainActivity's SpiceManager, as the screens do, and waits for the answer.
    private <T> Object answer(SpiceRequest<T> request, Object cacheKey, long expiry) {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local; the listener writes the answer into it.
        Object[] answer = new Object[1];
        main.getContentManager().execute(request, cacheKey, expiry, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                answer[0] = e;
            }

            @Override
            public void onRequestSuccess(T result) {
                answer[0] = result;
            }
        });
        // Waits until one of the two callbacks has filled the slot; a success with a null result
        // would leave it empty, so the condition would stay false.
        TestHost.idleUntil(() -> answer[0] != null);
        // Either the result or the SpiceException is returned, and run and fails tell them apart
        // with instanceof.
        return answer[0];
    }
}
