/*
 * Hosts a three-tab screen in which each button swaps one fragment into a single container, and
 * currentState records which tab is showing. currentState is also each setup method's guard
 * against replacing a fragment with itself, and it is saved and restored across recreation. A
 * launch carrying a vote id first deletes that vote's camera photos and the app's photo folder,
 * then clears the stored voting data. After a successful vote creation it opens the votings tab;
 * otherwise it opens the main tab, or the saved tab when recreated. The third tab needs an open
 * Facebook session and shows the login fragment until one exists.
 */
package pl.melvodex.android.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Session;

import java.io.File;

import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.PhotoRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.ui.activity.base.BaseLoginActivity;
import pl.melvodex.android.ui.fragment.CommentOthersFragment;
import pl.melvodex.android.ui.fragment.EmptyListFragment;
import pl.melvodex.android.ui.fragment.ErrorFragment;
import pl.melvodex.android.ui.fragment.LoginFragment;
import pl.melvodex.android.ui.fragment.MainScreenFragment;
import pl.melvodex.android.ui.fragment.MyVotingsFragment;
import pl.melvodex.android.ui.utils.AppTools;
import pl.melvodex.android.ui.utils.UserDataStore;

import roboguice.inject.InjectView;

public class MainActivity extends BaseLoginActivity {
    /**
     * Name of a subfolder of the public Pictures directory; refreshDatabaseAndMemory deletes every
     * entry directly inside it.
     */
    public static final String PHOTOS_FOLDER = "Top Tof photos";
    /**
     * Values for currentState; manageButtonsBackground maps each to a highlighted button, and
     * setupFragmentByCurrentState maps each to a fragment.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_MAIN_FRAGMENT = 1;
    public static final int STATE_COMMENT_OTHERS_FRAGMENT = 2;
    public static final int STATE_MY_VOTINGS_FRAGMENT = 3;
    public static final int STATE_LOGIN_FRAGMENT = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_EMPTY_LIST = 6;
    @InjectView(R.id.btnCreateVote)
    private Button btnCreateVote;
    @InjectView(R.id.btnCommentOthers)
    private Button btnCommentOthers;
    @InjectView(R.id.btnOthersAboutMe)
    private Button btnOthersAboutMe;
    @InjectView(R.id.flFragmentContainer)
    private FrameLayout flFragmentContainer;
    /**
     * Starts at STATE_DEFAULT, which setupFragmentByCurrentState turns into the comment-others tab
     * on a plain launch.
     */
    private int currentState = STATE_DEFAULT;
    private MainScreenFragment mainScreenFragment;
    private CommentOthersFragment commentOthersFragment;
    private MyVotingsFragment myVotingsFragment;
    private LoginFragment loginFragment;
    private EmptyListFragment emptyListFragment;
    private ErrorFragment errorFragment;
    private boolean isMyVotingsBtnClicked;
    /**
     * Read only from a fresh launch intent and not saved in the bundle, so after recreation the
     * tab comes from currentState instead.
     */
    private boolean afterCreateVoteSuccess;
    /**
     * Zero means no vote to clean up. It comes from the intent, or from the saved bundle when
     * recreated, and any nonzero value runs refreshDatabaseAndMemory in onCreate.
     */
    private long voteId;
    private Vote vote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is set to show only the custom actionbar_main view, and this happens
        // before super.onCreate.
        initActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Data must be read before the cleanup and tab choice below, because both depend on voteId
        // and afterCreateVoteSuccess.
        retriveData(savedInstanceState);
        if (voteId != 0) {
            refreshDatabaseAndMemory();
        }
        setupButtons();
        // A fresh launch with extras picks the tab from the flag. A recreation, or a launch
        // without extras, restores currentState; for a plain launch that value is STATE_DEFAULT.
        if (savedInstanceState == null && getIntent().getExtras() != null) {
            if (afterCreateVoteSuccess) {
                setupMyVotingsFragment();
                AppTools.showShortToast(this, R.string.toast_vote_created);
            } else {
                setupMainFragment();
            }
        } else {
            setupFragmentByCurrentState(currentState);
        }
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_main);
    }

    private void retriveData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                voteId = getIntent().getExtras().getLong("voteID");
                afterCreateVoteSuccess = getIntent().getExtras().getBoolean("afterVoteCreateSuccess");
            }
        } else {
            // getLong falls back to the current voteId, which is still 0 here, because
            // onSaveInstanceState writes the key only when the id is nonzero.
            currentState = savedInstanceState.getInt("currentState");
            voteId = savedInstanceState.getLong("voteID", voteId);
        }
    }

    // Removes camera photos of the stored vote and clears the local voting data
    private void refreshDatabaseAndMemory() {
        // The reset runs even when no vote is found for the id.
        UserDataStore.resetAddedFromCameraAndGalleryFlags(MainActivity.this);
        vote = VotingRepository.getVoteForId(MainActivity.this, voteId);

        if (vote != null) {
            if (vote.getPhotoList().size() >= 1) {
                if (vote.getPhotoList().get(0).getUri().contains("file") && vote.getPhotoList().get(0).getFromCamera()) {
                    File file = new File(vote.getPhotoList().get(0).getUri().substring(7));
                    file.delete();
                } else if (vote.getPhotoList().get(0).getUri().contains("content") && vote.getPhotoList().get(0).getFromCamera()) {
                    getContentResolver().delete(Uri.parse(vote.getPhotoList().get(0).getUri()), null, null);
                }
            }
            if (vote.getPhotoList().size() >= 2) {
                if (vote.getPhotoList().get(1).getUri().contains("file") && vote.getPhotoList().get(1).getFromCamera()) {
                    File file = new File(vote.getPhotoList().get(1).getUri().substring(7));
                    file.delete();
                } else if (vote.getPhotoList().get(1).getUri().contains("content") && vote.getPhotoList().get(1).getFromCamera()) {
                    getContentResolver().delete(Uri.parse(vote.getPhotoList().get(1).getUri()), null, null);
                }
            }
            if (vote.getPhotoList().size() >= 3) {
                if (vote.getPhotoList().get(2).getUri().contains("file") && vote.getPhotoList().get(2).getFromCamera()) {
                    File file = new File(vote.getPhotoList().get(2).getUri().substring(7));
                    file.delete();
                } else if (vote.getPhotoList().get(2).getUri().contains("content") && vote.getPhotoList().get(2).getFromCamera()) {
                    getContentResolver().delete(Uri.parse(vote.getPhotoList().get(2).getUri()), null, null);
                }
            }
            // Every entry directly in the photos folder is deleted, whether or not it belongs to
            // this vote.
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PHOTOS_FOLDER);
            if (mediaStorageDir.exists()) {
                String[] children = mediaStorageDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(mediaStorageDir, children[i]).delete();
                }
            }
            // The repositories are cleared only when a vote exists for voteId.
            VotingRepository.clearVoting(this);
            PhotoRepository.clearPhotos(MainActivity.this);
        }
    }

    /**
     * Each case first resets the field to STATE_DEFAULT, so the setup method's "already in this
     * state" guard passes and the restored fragment is actually committed. STATE_DEFAULT leads to
     * the comment-others tab. A value matching no case leaves the field and the container
     * unchanged.
     */
    private void setupFragmentByCurrentState(int currentState) {
        switch (currentState) {
            case STATE_DEFAULT: {
                this.currentState = STATE_DEFAULT;
                setupCommentOthersFragment();
                break;
            }
            case STATE_MAIN_FRAGMENT: {
                this.currentState = STATE_DEFAULT;
                setupMainFragment();
                break;
            }
            case STATE_COMMENT_OTHERS_FRAGMENT: {
                this.currentState = STATE_DEFAULT;
                setupCommentOthersFragment();
                break;
            }
            case STATE_MY_VOTINGS_FRAGMENT: {
                this.currentState = STATE_DEFAULT;
                setupMyVotingsFragment();
                break;
            }
            case STATE_LOGIN_FRAGMENT: {
                this.currentState = STATE_DEFAULT;
                setupLoginFragment();
                break;
            }
            case STATE_ERROR: {
                this.currentState = STATE_DEFAULT;
                setupErrorFragment();
                break;
            }
            case STATE_EMPTY_LIST: {
                this.currentState = STATE_DEFAULT;
                setupEmptyListFragment();
                break;
            }
        }
    }

    /**
     * The first two tabs clear the votings flag, so a later login does not jump to the votings
     * tab.
     */
    private void setupButtons() {
        btnCreateVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMyVotingsBtnClicked = false;
                setupMainFragment();
            }
        });
        btnCommentOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMyVotingsBtnClicked = false;
                setupCommentOthersFragment();
            }
        });
        btnOthersAboutMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flag is set only here and cleared by the other two tabs. It makes onUserLogin
                // continue to the votings screen after a login started from this button.
                isMyVotingsBtnClicked = true;
                // An open Facebook session goes straight to the votings tab; otherwise login is
                // shown first, and onUserLogin finishes the switch.
                if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
                    setupMyVotingsFragment();
                } else {
                    setupLoginFragment();
                }
            }
        });
    }

    /**
     * Does nothing when this tab is already current. The fragment manager is searched by tag
     * first, so an existing instance, such as one restored by the system, is reused instead of
     * being created twice. The tag passed to replace must match the lookup tag.
     */
    public void setupMainFragment() {
        if (currentState != STATE_MAIN_FRAGMENT) {
            currentState = STATE_MAIN_FRAGMENT;
            manageButtonsBackground(currentState);
            mainScreenFragment = (MainScreenFragment) getSupportFragmentManager().findFragmentByTag("Main_Fragment");
            if (mainScreenFragment == null) {
                mainScreenFragment = new MainScreenFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flFragmentContainer, mainScreenFragment, "Main_Fragment");
            fragmentTransaction.commit();
        }
    }

    public void setupCommentOthersFragment() {
        if (currentState != STATE_COMMENT_OTHERS_FRAGMENT) {
            currentState = STATE_COMMENT_OTHERS_FRAGMENT;
            manageButtonsBackground(currentState);
            commentOthersFragment = (CommentOthersFragment) getSupportFragmentManager().findFragmentByTag("CommentOthers_Fragment");
            if (commentOthersFragment == null) {
                commentOthersFragment = new CommentOthersFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flFragmentContainer, commentOthersFragment, "CommentOthers_Fragment");
            fragmentTransaction.commit();
        }
    }

    public void setupLoginFragment() {
        if (currentState != STATE_LOGIN_FRAGMENT) {
            currentState = STATE_LOGIN_FRAGMENT;
            manageButtonsBackground(currentState);
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("Login_Fragment");
            if (loginFragment == null) {
                loginFragment = new LoginFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flFragmentContainer, loginFragment, "Login_Fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Unlike the tab methods, this one has no guard and changes neither currentState nor the
     * button highlights. currentState keeps its previous value, so a later setup call for that
     * same tab is skipped by its guard.
     */
    public void setupEmptyListFragment() {
        emptyListFragment = (EmptyListFragment) getSupportFragmentManager().findFragmentByTag("EmptyList_Fragment");
        if (emptyListFragment == null) {
            emptyListFragment = new EmptyListFragment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flFragmentContainer, emptyListFragment, "EmptyList_Fragment");
        fragmentTransaction.commit();
    }

    /**
     * Follows the same pattern as setupEmptyListFragment: no guard, no state change, and no button
     * update.
     */
    public void setupErrorFragment() {
        errorFragment = (ErrorFragment) getSupportFragmentManager().findFragmentByTag("Error_Fragment");
        if (errorFragment == null) {
            errorFragment = new ErrorFragment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flFragmentContainer, errorFragment, "Error_Fragment");
        fragmentTransaction.commit();
    }

    public void setupMyVotingsFragment() {
        if (currentState != STATE_MY_VOTINGS_FRAGMENT) {
            currentState = STATE_MY_VOTINGS_FRAGMENT;
            manageButtonsBackground(currentState);
            myVotingsFragment = (MyVotingsFragment) getSupportFragmentManager().findFragmentByTag("MyVotings_Fragment");
            if (myVotingsFragment == null) {
                myVotingsFragment = new MyVotingsFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flFragmentContainer, myVotingsFragment, "MyVotings_Fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Exactly one button is selected for the tab states, and none for the others. The login state
     * also highlights the third button, because login is reached through it.
     */
    private void manageButtonsBackground(int currentState) {
        if (currentState == STATE_MAIN_FRAGMENT) {
            btnCreateVote.setSelected(true);
        } else {
            btnCreateVote.setSelected(false);
        }
        if (currentState == STATE_COMMENT_OTHERS_FRAGMENT) {
            btnCommentOthers.setSelected(true);
        } else {
            btnCommentOthers.setSelected(false);
        }
        if (currentState == STATE_MY_VOTINGS_FRAGMENT || currentState == STATE_LOGIN_FRAGMENT) {
            btnOthersAboutMe.setSelected(true);
        } else {
            btnOthersAboutMe.setSelected(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in retriveData and replayed through setupFragmentByCurrentState.
        outState.putInt("currentState", currentState);
        if (voteId != 0) {
            outState.putLong("voteID", voteId);
        }
    }

    @Override
    public void onBackPressed() {
        // On the main tab, Back first closes the fragment's drop-down. mainScreenFragment is
        // assigned whenever setupMainFragment switches to this state.
        if (currentState == STATE_MAIN_FRAGMENT && mainScreenFragment.isDropDownVisible()) {
            mainScreenFragment.handleDropDownOptions();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserLogin(LoggedUserData loggedUserData) {
        // The base class handles the login first; the votings tab opens only if the login began
        // from the third button.
        super.onUserLogin(loggedUserData);
        if (isMyVotingsBtnClicked)
            setupMyVotingsFragment();
    }

    /**
     * Writes the field directly, with no transaction and no button update. It changes what the
     * setup guards compare against and what onSaveInstanceState stores.
     */
    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public int getCurrentState() {
        return currentState;
    }
}
