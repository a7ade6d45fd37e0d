/*
 * Drives the real application under Robolectric against a local ApiServer and checks that a voting
 * and its gallery photos are stored and later cleared, that the repositories keep their rules,
 * that publishing is refused offline, that the signed-in user lands in row 1 and that the start-up
 * message appears once. setUp starts the server, resets the static Facebook session and
 * CommentOthersFragment's static fetch flag, then binds the spice service, and tearDown stops the
 * server after every test. Tests that open MainActivity go through launchMain. Tests that must
 * read rows rather than cached entities clear the DaoSession first.
 */
package pl.melvodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import com.facebook.Session;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.model.database.User;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.PhotoRepository;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.ui.activity.CreateVoteActivity;
import pl.melvodex.android.ui.activity.GalleryActivity;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.fragment.CommentOthersFragment;
import pl.melvodex.android.ui.utils.ToastExpander;
import pl.melvodex.android.ui.utils.UserDataStore;

/** The application, its database, repositories and start-up work, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class CoreAppTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's server state.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.startForApiProperty();
        app = RuntimeEnvironment.getApplication();
        // The active session is static SDK state, so a session opened by an earlier test would
        // otherwise still count as signed in here.
        Session.setActiveSession(null);
        // The field is read through getDeclaredField and setAccessible because it is not
        // accessible from here. Passing null to set works because the field is static, and it is
        // reset to false so every test starts as if nothing had been fetched yet.
        Field fetched = CommentOthersFragment.class.getDeclaredField("wasDataFetchedOnStart");
        fetched.setAccessible(true);
        fetched.set(null, false);
        TestHost.bindSpiceService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The activity is built and taken through create, start and resume with the given intent. The
     * call then waits for its first list, so callers act on a settled screen. It serves both fresh
     * launches and the intent the gallery sends back.
     */
    private MainActivity launchMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.awaitFirstList(main);
        return main;
    }

    // A title typed on the main screen and two gallery picks are stored as a voting with its
    // photos, read back from the database, and the return to MainActivity with the voting id
    // clears both tables and the app's pictures folder.
    @Test
    public void votingWithPhotosIsStoredReadBackAndCleared() throws Exception {
        // Two photos of different sizes give the gallery items at positions 0 and 1 for the loop
        // below to pick.
        TestHost.addDevicePhoto(400, 300);
        TestHost.addDevicePhoto(300, 500);
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnCreateVote).performClick();
        // Runs the posted main-thread work, so the create-vote views exist before the title is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.etFacebookTitles)).setText("Which one?");
        main.findViewById(R.id.btnChoosePhoto).performClick();

        // The gallery intent is captured rather than started, then built by hand with the same
        // extras.
        Intent toGallery = shadowOf(main).getNextStartedActivity();
        // The default 0 means "no extra". The assertion after the gallery confirms that the same
        // id comes back.
        long voteId = toGallery.getLongExtra("voteID", 0);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, toGallery).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gvPhotos);
        for (int position = 0; position < 2; position++) {
            // Each pick clicks a freshly built item view, with the position also used as the row
            // id.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
        gallery.findViewById(R.id.btnCreateVote).performClick();
        assertEquals(voteId, shadowOf(gallery).getNextStartedActivity().getLongExtra("voteID", 0));

        // Drop the session's cached entities, so the voting and its photo list come from the rows.
        ((MelvoDexApplication) app).getDaoSession().clear();
        Vote stored = VotingRepository.getVoteForId(app, voteId);
        assertEquals("Which one?", stored.getDescription());
        List<Photo> photos = stored.getPhotoList();
        assertEquals(2, photos.size());
        File first = new File(photos.get(0).getUri().substring(7));
        File second = new File(photos.get(1).getUri().substring(7));
        assertFalse(photos.get(0).getFromCamera());
        // Both picks must have been stored as separate files that actually exist.
        assertFalse(first.equals(second));
        assertTrue(first.isFile() && second.isFile());

        // Back from the gallery produces an intent to MainActivity carrying the voting id.
        // Launching it is what must empty both tables and delete the files.
        gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launchMain(shadowOf(gallery).getNextStartedActivity());
        assertTrue(VotingRepository.getAllVotings(app).isEmpty());
        assertTrue(PhotoRepository.getAllPhotos(app).isEmpty());
        assertFalse(first.exists() || second.exists());
    }

    // The rules the screens rest on: a missing row reads as null (MainActivity, BaseActivity), a
    // change made on a loaded voting is kept by the next load and save (CreateVoteActivity's
    // saveDescriptionInDB), photos are listed only under their own voting, and the camera flag
    // (MainActivity deletes only camera photos) survives the row.
    @Test
    public void repositoryRules() {
        // Nothing has been inserted yet, so any id misses and both repositories must answer null
        // rather than throw.
        assertNull(VotingRepository.getVoteForId(app, 99));
        assertNull(UserRepository.getUserForId(app, 1));

        // Each call inserts a new row and returns its id, which the photo loop links to.
        long first = VotingRepository.insertOrUpdate(app, new Vote());
        long second = VotingRepository.insertOrUpdate(app, new Vote());
        // The ids {first, second, second} give the first voting one photo and the second two. Only
        // the first voting's photo is flagged as from the camera.
        for (long votingId : new long[] {first, second, second}) {
            Photo photo = new Photo();
            photo.setVotingID(votingId);
            photo.setFromCamera(votingId == first);
            photo.setUri("file:///p" + votingId);
            PhotoRepository.insertOrUpdate(app, photo);
        }
        // The edited object is never passed to insertOrUpdate; the save below uses a second load.
        // "Edited" is stored only if that load returns the object edited here.
        VotingRepository.getVoteForId(app, first).setDescription("Edited");
        VotingRepository.insertOrUpdate(app, VotingRepository.getVoteForId(app, first));

        ((MelvoDexApplication) app).getDaoSession().clear();
        // After the session is cleared, these reads come from the rows, so the edit and the photo
        // links must have been written.
        Vote one = VotingRepository.getVoteForId(app, first);
        assertEquals("Edited", one.getDescription());
        assertEquals(1, one.getPhotoList().size());
        assertTrue(one.getPhotoList().get(0).getFromCamera());
        List<Photo> two = VotingRepository.getVoteForId(app, second).getPhotoList();
        assertEquals(2, two.size());
        // The second voting's later photo keeps its false camera flag.
        assertFalse(two.get(1).getFromCamera());
    }

    // AppTools.isNetworkAvailable decides publishing: with no active network it is refused with
    // a message and no sign-in starts.
    @Test
    public void publishingOfflineIsRefused() throws Exception {
        // A stored voting for CreateVoteActivity to load by its id.
        long voteId = VotingRepository.insertOrUpdate(app, new Vote());
        // Setting a null active network is how "offline" is set up here.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        CreateVoteActivity create = Robolectric.buildActivity(CreateVoteActivity.class,
                new Intent(app, CreateVoteActivity.class).putExtra("voteID", voteId)).setup().get();
        create.findViewById(R.id.btnCreateVote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offline message must have been shown, and no session may have been opened by the
        // click.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_offline)));
        assertFalse(Session.getActiveSession().isOpened());
    }

    // Signing in from "others about me" stores the Facebook user as row 1, which UserRepository
    // reads back for the API login and the user's votings.
    @Test
    public void signedInUserIsRowOne() {
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnOthersAboutMe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnLoginToFacebook).performClick();
        // -1 means no API id stored yet, so this waits for the sign-in to finish its server round
        // trip.
        TestHost.idleUntil(() -> UserDataStore.getUserApiId(app) != -1);

        User user = UserRepository.getUserForId(app, 1);
        assertEquals("100001", user.getFacebook_id());
        assertEquals("Test User", user.getName());
        assertEquals("Warsaw, Poland", user.getCity());
        assertEquals(100001L, UserDataStore.getUserApiId(app));
        // After sign-in, the main screen switches to the user's votings.
        assertEquals(MainActivity.STATE_MY_VOTINGS_FRAGMENT, main.getCurrentState());
    }

    // The application counts its start; on the first one the votings list shows its start-up
    // message (kept up by a ToastExpander thread), and a later screen in the same run does not.
    @Test
    public void firstStartShowsStartUpToastOnce() {
        // The count is already 1 before any activity opens, so it is taken when the application
        // starts in each test.
        assertEquals(1, UserDataStore.getAppStartCount(app));
        // Expander threads outlive a test, so earlier ones are recorded and subtracted.
        Set<Thread> before = expanders();
        launchMain(new Intent(app, MainActivity.class));
        Set<Thread> first = expanders();
        first.removeAll(before);
        // Exactly one new expander thread means exactly one start-up message was kept up.
        assertEquals(1, first.size());
        TestHost.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.toast_start_up_communicate)));

        launchMain(new Intent(app, MainActivity.class));
        Set<Thread> second = expanders();
        second.removeAll(before);
        // Threads from both earlier sets are removed, so anything left would be a second start-up
        // message.
        second.removeAll(first);
        assertTrue(second.isEmpty());
    }

    // Threads of ToastExpander, which only the start-up message uses (they outlive a test).
    private static Set<Thread> expanders() {
        // A thread counts when its class is nested inside ToastExpander. A plain Thread running an
        // expander task would not be counted.
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == ToastExpander.class) {
                threads.add(t);
            }
        }
        return threads;
    }
}
