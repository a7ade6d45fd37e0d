/*
 * Shows up to three photos of a vote in a ViewPager, with the vote's question, and when voting is
 * enabled lets the user vote for the photo on the current page. onCreate reads photo URLs, photo
 * ids and vote counts from the saved state or the launching intent, builds one PagerFragment per
 * URL, gives them to the adapter and creates the two dialogs. Listeners on the fragments reject
 * the user's own vote and votes already stored as cast, mark the vote as cast locally, and send a
 * VoteForPhotoRequest through the content manager. VoteForPhotoListener then closes the dialogs
 * and either returns the vote id and list position to the caller and finishes, or clears the local
 * mark on failure. A single photo votes at once through up and down listeners with a loading
 * dialog, while several photos ask for confirmation through the question dialog first.
 */
package pl.melvodex.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.VoteToPostResponse;
import pl.melvodex.android.backend.request.VoteForPhotoRequest;
import pl.melvodex.android.ui.activity.base.BaseActivity;
import pl.melvodex.android.ui.adapter.PreviewVoteAdapter;
import pl.melvodex.android.ui.dialog.VoteListLoadingDialog;
import pl.melvodex.android.ui.dialog.VoteQuestionDialog;
import pl.melvodex.android.ui.fragment.PagerFragment;
import pl.melvodex.android.ui.utils.UserDataStore;

import roboguice.inject.InjectView;

public class PreviewVoteActivity extends BaseActivity {

    @InjectView(R.id.vpPager) private ViewPager vpPager;
    @InjectView(R.id.tvVoteDescription) private TextView tvVoteDescription;

    /**
     * Holds only the non-empty URLs, in first, second, third order, so list index equals page
     * index; its size (1 to 3) chooses between single-photo and multi-photo mode.
     */
    private List<String> urlList = new ArrayList<String>();
    /**
     * Rebuilt by createFragmentsWithData with one fragment per URL in the same order, then handed
     * to the pager adapter.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    private PreviewVoteAdapter pagerAdapter;
    private VoteListLoadingDialog loadingDialog;
    private VoteQuestionDialog questionDialog;

    /**
     * Collects the vote id and position in onRequestSuccess and is passed to setResult on every
     * successful response.
     */
    private Intent returnIntent = new Intent();

    private boolean includeVoteOption;
    /**
     * Matched to pages by getPhotoIdByOpenPage; they stay -1 unless includeVoteOption is set,
     * because only the vote branch reads them.
     */
    private int firstPhotoId  = -1;
    private int secondPhotoId = -1;
    private int thirdPhotoId  = -1;
    private String voteDescription;
    private long userApiId       = -1;
    /**
     * Key under which UserDataStore records whether this vote has been cast locally.
     */
    private int clickedVoteId    = -1;
    private int votePosition     = -1;
    /**
     * Counts passed to the fragment only when a single photo is shown; -1 means no count was
     * given.
     */
    private long positiveValue   = -1;
    private long negativeValue   = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActionBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_preview);
        // Must run before createFragmentsWithData and setupData, which read urlList, the ids and
        // voteDescription filled here.
        retriveData(savedInstanceState);
        createFragmentsWithData();
        setupAdapter();
        setupData();
        createDialogs();
    }

    private void initActionBar(){
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_preview_vote);
    }

    /**
     * Reads the same keys from the saved state on re-creation or from the intent extras on first
     * start, so both sources must use identical key names.
     */
    private void retriveData(Bundle savedInstanceState){

        if(savedInstanceState != null){
            includeVoteOption = savedInstanceState.getBoolean("includeVoteOption");

            // Null or empty URLs are skipped, so the list holds only photos that are present.
            if(savedInstanceState.getString("firstPhotoUrl") != null && !savedInstanceState.getString("firstPhotoUrl").equals(""))
                urlList.add(savedInstanceState.getString("firstPhotoUrl"));

            if(savedInstanceState.getString("secondPhotoUrl") != null && !savedInstanceState.getString("secondPhotoUrl").equals(""))
                urlList.add(savedInstanceState.getString("secondPhotoUrl"));

            if(savedInstanceState.getString("thirdPhotoUrl") != null && !savedInstanceState.getString("thirdPhotoUrl").equals(""))
                urlList.add(savedInstanceState.getString("thirdPhotoUrl"));

            if(savedInstanceState.getString("voteQuestion") != null && !savedInstanceState.getString("voteQuestion").equals(""))
                voteDescription = savedInstanceState.getString("voteQuestion");

            // Photo ids, owner and vote keys are only read in vote mode; the counts only in view
            // mode, matching what onSaveInstanceState writes.
            if(includeVoteOption){
                votePosition = savedInstanceState.getInt("votePosition");
                firstPhotoId = savedInstanceState.getInt("firstPhotoId");
                secondPhotoId = savedInstanceState.getInt("secondPhotoId");
                thirdPhotoId = savedInstanceState.getInt("thirdPhotoId");
                userApiId = savedInstanceState.getLong("userApiId");
                clickedVoteId = savedInstanceState.getInt("clickedVoteId");
            } else {
                // No default is given here because onSaveInstanceState always writes both counts,
                // so they come back as saved.
                positiveValue = savedInstanceState.getLong("positive");
                negativeValue = savedInstanceState.getLong("negative");
            }

        } else {
            // Expects the launching intent to carry extras; getBoolean yields false when the flag
            // is absent, which selects view-only mode.
            Bundle extras = getIntent().getExtras();
            includeVoteOption = extras.getBoolean("includeVoteOption");

            if(extras.getString("firstPhotoUrl") != null && !extras.getString("firstPhotoUrl").equals(""))
                urlList.add(getIntent().getExtras().getString("firstPhotoUrl"));

            if(extras.getString("secondPhotoUrl") != null && !extras.getString("secondPhotoUrl").equals(""))
                urlList.add(getIntent().getExtras().getString("secondPhotoUrl"));

            if(extras.getString("thirdPhotoUrl") != null && !extras.getString("thirdPhotoUrl").equals(""))
                urlList.add(getIntent().getExtras().getString("thirdPhotoUrl"));

            if(extras.getString("voteQuestion") != null && !extras.getString("voteQuestion").equals(""))
                voteDescription = getIntent().getExtras().getString("voteQuestion");

            if(includeVoteOption){
                votePosition = extras.getInt("votePosition");
                firstPhotoId = extras.getInt("firstPhotoId");
                secondPhotoId = extras.getInt("secondPhotoId");
                thirdPhotoId = extras.getInt("thirdPhotoId");
                userApiId = extras.getLong("userApiId");
                clickedVoteId = extras.getInt("clickedVoteId");
            } else {
                // The -1 default matches the fields' initial value, so a missing count stays "no
                // count".
                positiveValue = extras.getLong("positive", -1);
                negativeValue = extras.getLong("negative", -1);
            }
        }
    }

    /**
     * Writes the keys retriveData reads back; URLs are saved by index, so a list of two writes
     * only the first and second URL.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("includeVoteOption", includeVoteOption);
        outState.putString("voteQuestion", voteDescription);

        if(urlList.size() >= 1)
            if(urlList.get(0) != null && !urlList.get(0).equals(""))
                outState.putString("firstPhotoUrl", urlList.get(0));

        if(urlList.size() >= 2)
            if(urlList.get(1) != null && !urlList.get(1).equals(""))
                outState.putString("secondPhotoUrl", urlList.get(1));

        if(urlList.size() >= 3)
            if(urlList.get(2) != null && !urlList.get(2).equals(""))
                outState.putString("thirdPhotoUrl", urlList.get(2));

        if(includeVoteOption){
            outState.putInt("votePosition", votePosition);
            outState.putInt("firstPhotoId", firstPhotoId);
            outState.putInt("secondPhotoId", secondPhotoId);
            outState.putInt("thirdPhotoId", thirdPhotoId);
            outState.putLong("userApiId", userApiId);
            outState.putInt("clickedVoteId", clickedVoteId);
        }

        // Counts are written in both modes, which lets the restore branch read them without a
        // default.
        outState.putLong("positive", positiveValue);
        outState.putLong("negative", negativeValue);
    }

    private void createFragmentsWithData(){
        // Cleared first so a repeated call does not append a second set of fragments.
        fragmentList.clear();

        for(int i = 0; i < urlList.size(); i++){
            PagerFragment tempFragment;

            // With one URL the fragment gets the counts, and true as its flag only in vote mode,
            // where the up and down listeners are attached. With several URLs the counts are -1;
            // in view mode the last argument is the 1-based page number, e.g. the second photo
            // gets 2.
            if(urlList.size() == 1) {
                if(includeVoteOption){
                    tempFragment = PagerFragment.newInstance(urlList.get(i), true, positiveValue, negativeValue, -1);
                    tempFragment.setVoteUpListener(new voteUpListener());
                    tempFragment.setVoteDownListener(new voteDownListener());
                } else
                    tempFragment = PagerFragment.newInstance(urlList.get(i), false, positiveValue, negativeValue, -1);
            } else {
                if(includeVoteOption)
                    tempFragment = PagerFragment.newInstance(urlList.get(i), false, -1, -1, -1);
                else
                    tempFragment = PagerFragment.newInstance(urlList.get(i), false, -1, -1, (i + 1));
            }

            // Only multi-photo fragments in vote mode get the click listener that goes through the
            // confirmation dialog.
            if (urlList.size() != 1)
                if(includeVoteOption)
                    tempFragment.setVoteClickListener(new voteClickListener());


            fragmentList.add(tempFragment);
        }
    }

    private void setupAdapter(){
        pagerAdapter = new PreviewVoteAdapter(getSupportFragmentManager());
        pagerAdapter.setData(fragmentList);

        // ViewPager takes the margin in pixels.
        vpPager.setPageMargin(10);
        vpPager.setAdapter(pagerAdapter);
    }

    private void setupData(){
        tvVoteDescription.setText(voteDescription);
    }

    /**
     * The null checks keep dialogs already created, so each exists once per activity instance;
     * hideDialogs relies on both being set.
     */
    private void createDialogs(){
        if (questionDialog == null)
            questionDialog = VoteQuestionDialog.newInstance(this, false);

        if (loadingDialog == null)
            loadingDialog = VoteListLoadingDialog.newInstance();
    }

    /**
     * Checks run in order: the vote's owner is the current user, the vote is already stored as
     * cast, and only then an upward vote is sent at once.
     */
    public class voteUpListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(userApiId == UserDataStore.getUserApiId(PreviewVoteActivity.this))
                Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_its_your_vote), Toast.LENGTH_SHORT).show();
            else {
                if(UserDataStore.checkIfIdStateIsVoted(PreviewVoteActivity.this, clickedVoteId))
                    Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                else
                    voteAndDisplayDefaultDialog(getPhotoIdByOpenPage(), true, votePosition, clickedVoteId);
            }
        }
    }

    /**
     * Same checks as voteUpListener, but sends a downward vote.
     */
    public class voteDownListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(userApiId == UserDataStore.getUserApiId(PreviewVoteActivity.this))
                Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_its_your_vote), Toast.LENGTH_SHORT).show();
            else {
                if(UserDataStore.checkIfIdStateIsVoted(PreviewVoteActivity.this, clickedVoteId))
                    Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                else
                    voteAndDisplayDefaultDialog(getPhotoIdByOpenPage(), false, votePosition, clickedVoteId);
            }
        }
    }

    /**
     * Same checks, but asks for confirmation before sending a vote for the photo on the current
     * page.
     */
    public class voteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(userApiId == UserDataStore.getUserApiId(PreviewVoteActivity.this))
                Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_its_your_vote), Toast.LENGTH_SHORT).show();
            else {
                if(UserDataStore.checkIfIdStateIsVoted(PreviewVoteActivity.this, clickedVoteId))
                    Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                else
                    voteAndDisplayQuestionDialog(getPhotoIdByOpenPage(), true, votePosition, clickedVoteId);
            }
        }
    }

    /**
     * Maps the current page index to a photo id, e.g. page 1 gives secondPhotoId; any index above
     * 2 returns 0.
     */
    public int getPhotoIdByOpenPage(){
        int onOpenPage = vpPager.getCurrentItem();
        int result = 0;

        switch (onOpenPage){
            case 0:
                result = firstPhotoId;
                break;
            case 1:
                result = secondPhotoId;
                break;
            case 2:
                result = thirdPhotoId;
                break;
        }
        return result;
    }

    /**
     * Does nothing while the dialog is visible; the OK handler captures the arguments, so the
     * request is only sent after confirmation.
     */
    private void voteAndDisplayQuestionDialog(final int photoId, final boolean voteValue, final int position, final int voteId){
        if(questionDialog != null)
            if(!questionDialog.isVisible()){
                questionDialog.setOnOkClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The vote is stored as cast before the request, so further taps hit
                            // the already-voted check while it runs.
                            UserDataStore.setIdStateToVoted(PreviewVoteActivity.this, clickedVoteId);
                            VoteForPhotoRequest request = new VoteForPhotoRequest(PreviewVoteActivity.this, photoId, voteValue);
                            VoteForPhotoListener voteForPhotoListener = new VoteForPhotoListener(position, voteId);
                            // RoboSpice caches the result under the request's key for 300000 ms,
                            // which is five minutes.
                            getContentManager().execute(request, request.getCacheKey(), 300000L, voteForPhotoListener);
                    }
                });
                questionDialog.show(getSupportFragmentManager(), "DeleteQuestionDialog");
            }
    }
    /**
     * Sends the vote without confirmation, then shows the loading dialog unless it is already
     * showing.
     */
    private void voteAndDisplayDefaultDialog(final int photoId, final boolean voteValue, final int position, final int voteId){
        UserDataStore.setIdStateToVoted(PreviewVoteActivity.this, clickedVoteId);
        VoteForPhotoRequest request = new VoteForPhotoRequest(PreviewVoteActivity.this, photoId, voteValue);
        VoteForPhotoListener voteForPhotoListener = new VoteForPhotoListener(position, voteId);
        getContentManager().execute(request, request.getCacheKey(), 300000L, voteForPhotoListener);

        if(loadingDialog != null)
            if(!loadingDialog.isVisible()) {
                loadingDialog.show(getSupportFragmentManager(), "loadingDialog");
            }
    }

    /**
     * returnIntent already holds the vote id and position put by onRequestSuccess before this is
     * reached.
     */
    private void reportResultSuccess(){
        hideDialogs();
        Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_vote_avaliable), Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Keeps the position and vote id from when the request was sent, so the result reports that
     * vote even if fields change later.
     */
    private class VoteForPhotoListener implements RequestListener<VoteToPostResponse> {
        int position;
        int voteId;

        private VoteForPhotoListener(final int position, final int voteId) {
            this.position = position;
            this.voteId = voteId;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The server never got the vote, so it is no longer stored as cast and can be sent again.
            UserDataStore.setIdStateToNOTVoted(PreviewVoteActivity.this, clickedVoteId);
            // The activity stays open after a failure, so the user can vote again.
            hideDialogs();
            Toast.makeText(PreviewVoteActivity.this, getString(R.string.dialog_error_connection), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(VoteToPostResponse voteToPostResponse) {
            // Put before branching so all three outcomes return the same extras with RESULT_OK.
            returnIntent.putExtra("updateVoteItemId", voteId);
            returnIntent.putExtra("updateVoteItemIdPosition", position);

            // Server messages are compared as exact strings; a null or unmatched message is
            // treated as success.
            if (voteToPostResponse.getMessage() != null && voteToPostResponse.getMessage().equals("Voting is inactive")) {
                if (PreviewVoteActivity.this != null)
                    Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_vote_inactive), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, returnIntent);
                hideDialogs();
                finish();
            } else if (voteToPostResponse.getMessage() != null && (voteToPostResponse.getMessage().equals("Facebook user has already voted") || voteToPostResponse.getMessage().equals("Facebook user is outside voting group scope"))) {
                if (PreviewVoteActivity.this != null)
                    Toast.makeText(PreviewVoteActivity.this, getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, returnIntent);
                hideDialogs();
                finish();
            } else reportResultSuccess();
        }
    }

    /**
     * Only dismisses dialogs that are visible; both must already exist, which createDialogs in
     * onCreate ensures.
     */
    private void hideDialogs(){
        if (loadingDialog.isVisible())
            loadingDialog.dismiss();

        if (questionDialog.isVisible())
                questionDialog.dismiss();
    }
}
