/*
 * Shows a paged list of votings and lets the user vote on photos in them. After setup in
 * onActivityCreated, getVotes sends a RoboSpice request, and VotesFetchedListener appends each
 * returned page to the adapter. Scrolling near the end of the list raises offset by 15 and asks
 * for the next page, with shouldDataBeFetched blocking a second scroll request until a non-empty
 * page arrives. Photo and vote buttons check the voting's owner id and a locally stored voted
 * flag, mark the voting as voted, and send a VoteForPhotoRequest. Its VoteForPhotoListener updates
 * that list row, or clears the flag again on failure. The zoom button opens a preview screen whose
 * result can update the same row.
 */
package pl.melvodex.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.HashMap;

import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.VoteList;
import pl.melvodex.android.backend.data.model.VoteToPostResponse;
import pl.melvodex.android.backend.request.GetAllVotesRequest;
import pl.melvodex.android.backend.request.VoteForPhotoRequest;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewVoteActivity;
import pl.melvodex.android.ui.activity.base.RoboSherlockFragment;
import pl.melvodex.android.ui.adapter.VotingsAdapter;
import pl.melvodex.android.ui.dialog.VoteListLoadingDialog;
import pl.melvodex.android.ui.dialog.VoteQuestionDialog;
import pl.melvodex.android.ui.utils.MixPanelTools;
import pl.melvodex.android.ui.utils.ToastExpander;
import pl.melvodex.android.ui.utils.UserDataStore;

import roboguice.inject.InjectView;

public class CommentOthersFragment extends RoboSherlockFragment
{


    public static final String TAG = "CommentOthers_Fragment";
    /**
     * Request code for the preview screen; onActivityResult acts only on results that come back
     * with it.
     */
    public static final int START_PAGER_MODE = 1;
    /**
     * Offset of the last requested page; the scroll trigger raises it in steps of 15, so pages are
     * asked for at 0, 15, 30 and so on.
     */
    private int offset = 0;
    /**
     * Offset whose page was last added to the adapter. Starting at -1 lets the page at offset 0
     * count as new, and a second response for the same offset is dropped.
     */
    private int lastAddedOffset = -1;
    /**
     * Cleared when the scroll trigger sends a page request and set again only by a non-empty page,
     * so an empty page or a failed request stops further scroll loading.
     */
    private boolean shouldDataBeFetched = true;
    /**
     * Static, so it is shared by every instance of this fragment in the process: once any instance
     * has shown a non-empty page, onResume no longer requests the current offset again.
     */
    private static boolean wasDataFetchedOnStart = false;

    private VoteListLoadingDialog loadingDialog;
    private VoteQuestionDialog questionDialog;


    @InjectView(R.id.lvVoteList)
    private ListView lvVoteList;
    @InjectView(R.id.llLoading)
    private LinearLayout llLoading;

    private VotingsAdapter votingsAdapter;
    /**
     * Set in onAttach and cleared in onDetach; request callbacks can run after detach, which is
     * why the listeners check it or getActivity for null.
     */
    private MainActivity mainActivity;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_comment_others, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // mainActivity is already set here because onAttach runs before onActivityCreated.
        MixPanelTools.trackOpenWindow(mainActivity.getMixpanel(), "all votings list.");

        Tracker tracker = GoogleAnalytics.getInstance(mainActivity).getTracker(getString(R.string.ga_trackingId));
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put(Fields.HIT_TYPE, "appview");
        hitParameters.put(Fields.SCREEN_NAME, "All votings list");

        tracker.send(hitParameters);


        // Shows the start-up toast at most once, on the first app start, and only while the shown
        // flag is unstored; the flag is written before the toast appears.
        if (UserDataStore.getAppStartCount(mainActivity) == 1 && !UserDataStore.wasStartUpCommunicateShown(mainActivity))
        {
            UserDataStore.setStartUpCommunicateShown(mainActivity);
            Toast toast = Toast.makeText(mainActivity, R.string.toast_start_up_communicate, Toast.LENGTH_SHORT);
            ToastExpander.showFor(toast, 5000);
        }


        // Dialogs and the adapter must exist before getVotes runs, because the response listener
        // and the click handlers use them.
        createDialogs();
        setupListView();
        getVotes(offset);


    }


    private void createDialogs()
    {
        // The question dialog takes its enabled state from the stored setting when it is created;
        // the click handlers read the setting again on each tap to choose which flow to start.
        questionDialog = VoteQuestionDialog
                .newInstance(mainActivity, !UserDataStore.isQuestionDialogDisabled(mainActivity));
        loadingDialog = VoteListLoadingDialog.newInstance();

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // On a fresh fragment this runs right after onActivityCreated, so offset 0 can be
        // requested twice; the lastAddedOffset check keeps the second response from adding the
        // page again.
        if (!wasDataFetchedOnStart)
            getVotes(offset);
    }

    private void getVotes(int offset)
    {
        GetAllVotesRequest getAllVotesRequest = new GetAllVotesRequest(offset);
        VotesFetchedListener votesFetchedListener = new VotesFetchedListener();
        // ALWAYS_EXPIRED makes RoboSpice treat any cached page as stale, so each call goes to the
        // network; the cache key comes from the request itself.
        mainActivity.getContentManager()
                .execute(getAllVotesRequest, getAllVotesRequest.getCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                        votesFetchedListener);
    }

    private void setupListView()
    {
        votingsAdapter = new VotingsAdapter(getActivity(), 0);
        lvVoteList.setAdapter(votingsAdapter);

        // With these flags, image loading keeps running during touch scrolling and pauses during
        // flings; the subclass adds paging on top of that.
        PauseOnScrollListener pauseOnScrollListener =
                new PauseOnScrollListener(ImageLoader.getInstance(), false, true)
                {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                        // Fires only when the last visible row is exactly the fourth from the end,
                        // e.g. position 11 with 15 rows. The flag then blocks repeats, and the
                        // loading row added next raises the count to 16, so the equality no longer
                        // holds either.
                        if (lvVoteList.getLastVisiblePosition() == votingsAdapter.getCount() - 4 && shouldDataBeFetched)
                        {
                            shouldDataBeFetched = false;
                            votingsAdapter.addLoadingItem();
                            // Moves to the next page of 15, e.g. from 0 to 15; the response
                            // listener compares this value with lastAddedOffset.
                            offset = offset + 15;
                            getVotes(offset);
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                        super.onScrollStateChanged(view, scrollState);
                    }
                };

        lvVoteList.setOnScrollListener(pauseOnScrollListener);

        /*******
         * set click listeners
         */
        votingsAdapter.setOnPhotoClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each clickable view carries the voting id, photo id, list position and owner id
                // as tags; the casts expect Integer for the ids and position and Long for the
                // owner.
                int clickedVoteId = (Integer) v.getTag(R.id.tag_vote_id);
                int photoId = (Integer) v.getTag(R.id.tag_photo_id);

                long userApiId = (Long)v.getTag(R.id.tag_userId);

                // A user cannot vote in a voting they posted, and a voting already stored as voted
                // is refused locally without any request.
                if(userApiId == UserDataStore.getUserApiId(mainActivity))
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_its_your_vote), Toast.LENGTH_SHORT).show();
                }
                /** check if user didn't vote */
                else if(UserDataStore.checkIfIdStateIsVoted(getActivity(), clickedVoteId))
                {
                        Toast.makeText(getActivity(), getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                }
                else
                {

                    // Photo taps vote with value true. With the question dialog turned off, the
                    // vote is sent at once; otherwise it is sent only when OK is pressed.
                    if(UserDataStore.isQuestionDialogDisabled(mainActivity))
                    {
                        voteAndDisplayDefaultDialog(photoId, true, (Integer) v.getTag(R.id.tag_position),clickedVoteId);
                    }
                    else
                    {
                        voteAndDisplayQuestionDialog(photoId,true, (Integer) v.getTag(R.id.tag_position),clickedVoteId);
                    }

                    // Tracking runs as soon as a voting flow starts, so with the question dialog
                    // it also counts taps that are never confirmed.
                    MixPanelTools.trackVote(mainActivity.getMixpanel(),clickedVoteId,votingsAdapter.getPhotosCountForId(clickedVoteId),mainActivity);

                    /** track with google analytics */
                    EasyTracker easyTracker = EasyTracker.getInstance(mainActivity);
                    easyTracker.send(MapBuilder
                            .createEvent("Participate in voting", // category
                                    "Number of photos in voting " + clickedVoteId, // action
                                    "Track number of photos in voting that user has clicked on to vote", // label
                                    null)            // value
                            .build());
                }
            }
        });

        votingsAdapter.setVoteUpListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int clickedVoteId = (Integer) v.getTag(R.id.tag_vote_id);
                final int photoId = (Integer) v.getTag(R.id.tag_photo_id);

                long userApiId = (Long)v.getTag(R.id.tag_userId);

                if(userApiId == UserDataStore.getUserApiId(mainActivity))
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_its_your_vote), Toast.LENGTH_SHORT).show();
                }
                /** check if user didn't vote */
                else if(UserDataStore.checkIfIdStateIsVoted(getActivity(), clickedVoteId))
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Vote up always sends at once with value true and never shows the question
                    // dialog.
                    voteAndDisplayDefaultDialog(photoId,true,(Integer) v.getTag(R.id.tag_position),clickedVoteId);
                    MixPanelTools.trackVote(mainActivity.getMixpanel(),clickedVoteId,votingsAdapter.getPhotosCountForId(clickedVoteId),mainActivity);

                    /** track with google analytics */
                    EasyTracker easyTracker = EasyTracker.getInstance(mainActivity);
                    easyTracker.send(MapBuilder
                            .createEvent("Participate in voting", // category
                                    "Number of photos in voting " + clickedVoteId, // action
                                    "Track number of photos in voting that user has clicked on to vote", // label
                                    null)            // value
                            .build());

                }


            }
        });
        votingsAdapter.setVoteDownListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int clickedVoteId = (Integer) v.getTag(R.id.tag_vote_id);
                final int photoId = (Integer) v.getTag(R.id.tag_photo_id);

                long userApiId = (Long)v.getTag(R.id.tag_userId);

                if(userApiId == UserDataStore.getUserApiId(mainActivity))
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_its_your_vote), Toast.LENGTH_SHORT).show();
                }
                /** check if user didn't vote */
                else if(UserDataStore.checkIfIdStateIsVoted(getActivity(), clickedVoteId))
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Vote down sends value false; apart from that it makes the same checks and
                    // tracking calls as vote up.
                    voteAndDisplayDefaultDialog(photoId, false, (Integer) v.getTag(R.id.tag_position), clickedVoteId);
                    MixPanelTools.trackVote(mainActivity.getMixpanel(), clickedVoteId, votingsAdapter.getPhotosCountForId(clickedVoteId),
                            mainActivity);

                    /** track with google analytics */
                    EasyTracker easyTracker = EasyTracker.getInstance(mainActivity);
                    easyTracker.send(MapBuilder
                            .createEvent("Participate in voting", // category
                                    "Number of photos in voting " + clickedVoteId, // action
                                    "Track number of photos in voting that user has clicked on to vote", // label
                                    null)            // value
                            .build());

                }
            }
        });
        votingsAdapter.setZoomVoteListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mainActivity, PreviewVoteActivity.class);

                // includeVoteOption picks what the preview gets. Without voting it gets the
                // positive and negative totals; with voting it gets the ids, position and owner it
                // needs to vote and report back.
                boolean includeVoteOption = (Boolean)v.getTag(R.id.tag_include_vote_option);

                intent.putExtra("includeVoteOption",includeVoteOption);

                if (!includeVoteOption)
                {

                    if (v.getTag(R.id.tag_positive_value) != null)
                    {
                        long positiveIntValue = (Long) v.getTag(R.id.tag_positive_value);
                        intent.putExtra("positive", positiveIntValue);
                    }

                    if (v.getTag(R.id.tag_negative_value) != null)
                    {
                        long negativeIntValue = (Long) v.getTag(R.id.tag_negative_value);
                        intent.putExtra("negative", negativeIntValue);
                    }

                }
                else
                {

                    if (v.getTag(R.id.tag_vote_id) != null)
                    {
                        int voteId = (Integer) v.getTag(R.id.tag_vote_id);
                        intent.putExtra("clickedVoteId", voteId);
                    }

                    if (v.getTag(R.id.tag_position) != null)
                    {
                        int votePosition = (Integer) v.getTag(R.id.tag_position);
                        intent.putExtra("votePosition", votePosition);
                    }

                    if (v.getTag(R.id.tag_userId) != null)
                    {
                        long userApiId = (Long) v.getTag(R.id.tag_userId);
                        intent.putExtra("userApiId", userApiId);
                    }

                    // A photo id tag of -1 marks a slot with no photo, so that id is not passed
                    // on.
                    if (v.getTag(R.id.tag_first_photo_id) != null && ((Integer) v.getTag(R.id.tag_first_photo_id)) != -1)
                    {
                        int firstId = (Integer) v.getTag(R.id.tag_first_photo_id);

                        intent.putExtra("firstPhotoId", firstId);
                    }

                    if (v.getTag(R.id.tag_second_photo_id) != null && ((Integer) v.getTag(R.id.tag_second_photo_id)) != -1)
                    {
                        int secondId = (Integer) v.getTag(R.id.tag_second_photo_id);

                        intent.putExtra("secondPhotoId", secondId);
                    }

                    if (v.getTag(R.id.tag_third_photo_id) != null && ((Integer) v.getTag(R.id.tag_third_photo_id)) != -1)
                    {
                        int thirdId = (Integer) v.getTag(R.id.tag_third_photo_id);

                        intent.putExtra("thirdPhotoId", thirdId);
                    }



                }


                // The question and each photo URL that is neither null nor empty are passed in
                // both modes.
                if (v.getTag(R.id.tag_description) != null)
                {
                    String description = (String) v.getTag(R.id.tag_description);
                    intent.putExtra("voteQuestion", description);
                }


                if (v.getTag(R.id.tag_first_photo_url) != null && !((String) v.getTag(R.id.tag_first_photo_url)).equals(""))
                {
                    String firstPhotoUrl = (String) v.getTag(R.id.tag_first_photo_url);

                    intent.putExtra("firstPhotoUrl", firstPhotoUrl);

                }

                if (v.getTag(R.id.tag_second_photo_url) != null && !((String) v.getTag(R.id.tag_second_photo_url)).equals(""))
                {
                    String secondPhotoUrl = (String) v.getTag(R.id.tag_second_photo_url);

                    intent.putExtra("secondPhotoUrl", secondPhotoUrl);
                }

                if (v.getTag(R.id.tag_third_photo_url) != null && !((String) v.getTag(R.id.tag_third_photo_url)).equals(""))
                {
                    String thirdPhotoUrl = (String) v.getTag(R.id.tag_third_photo_url);

                    intent.putExtra("thirdPhotoUrl", thirdPhotoUrl);
                }

                // The preview's result comes back to onActivityResult under START_PAGER_MODE.
                startActivityForResult(intent, START_PAGER_MODE);

            }
        });

    }




    /**
     * Sets a fresh OK handler on the one shared dialog each time, so OK votes for the voting from
     * the latest tap. The voted flag is stored only when OK is pressed, not when the dialog opens.
     */
    private void voteAndDisplayQuestionDialog(final int photoId,final boolean voteValue, final int position, final int voteId)
    {
        questionDialog.setOnOkClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                /** save state of  users vote */
                UserDataStore.setIdStateToVoted(getActivity(), voteId);

                VoteForPhotoRequest voteForPhotoRequest = new VoteForPhotoRequest(mainActivity, photoId, voteValue);
                VoteForPhotoListener voteForPhotoListener = new VoteForPhotoListener(position,voteId);
                // 300000 ms, five minutes, is the cache expiry handed to RoboSpice for the vote
                // request.
                mainActivity.getContentManager()
                        .execute(voteForPhotoRequest, voteForPhotoRequest.getCacheKey(), 300000L,
                                voteForPhotoListener);

            }

        });
        questionDialog.show(mainActivity.getSupportFragmentManager(), "DeleteQuestionDialog");
    }

    /**
     * Stores the voting as voted before sending, so another tap on it during the request is
     * refused by the click checks; VoteForPhotoListener clears the flag if the request fails.
     */
    private void voteAndDisplayDefaultDialog(final int photoId,final boolean voteValue, final int position, final int voteId)
    {


            /** save state of  users vote */
        UserDataStore.setIdStateToVoted(getActivity(),voteId);

        VoteForPhotoRequest voteForPhotoRequest = new VoteForPhotoRequest(mainActivity, photoId, voteValue);
        VoteForPhotoListener voteForPhotoListener = new VoteForPhotoListener(position,voteId);
        mainActivity.getContentManager()
                .execute(voteForPhotoRequest, voteForPhotoRequest.getCacheKey(), 300000L,
                        voteForPhotoListener);

        // The loading dialog stays up until a VoteForPhotoListener callback calls hideDialogs.
        loadingDialog.show(mainActivity.getSupportFragmentManager(), "loadingDialog");

    }


    /**
     * Runs on an accepted vote: the row at position stops taking clicks and is refreshed for
     * voteId, the dialogs close, and a confirmation toast shows.
     */
    private void refreshAdapterAndItemOnPosition(int voteId,int position)
    {

       /** disable clicks on clicked item*/
        votingsAdapter.setItemVotableToFalse(position);
        votingsAdapter.updateClickedVoteItem(voteId,position);

        hideDialogs();
        // The response can arrive after the fragment has left its activity, so the toast is shown
        // only while it is attached.
        if(getActivity() != null)
        {
            Toast.makeText(getActivity(),getString(R.string.toast_vote_avaliable),Toast.LENGTH_SHORT).show();
        }

    }

    private void hideDialogs()
    {
        // dismiss is called only on a visible dialog, so calling this when neither dialog is shown
        // does nothing.
        if(loadingDialog.isVisible())
            loadingDialog.dismiss();
        if(questionDialog.isVisible())
            questionDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_PAGER_MODE)
        {

            if (resultCode == Activity.RESULT_OK)
            {

                // Bundle.getInt returns 0 for a missing key, so only an explicit -1 from the
                // preview skips the row update below.
                int voteItemId = data.getExtras().getInt("updateVoteItemId");
                int voteItemIdPosition = data.getExtras().getInt("updateVoteItemIdPosition");

                if (voteItemIdPosition != -1 && voteItemId != -1)
                {
                    votingsAdapter.setItemVotableToFalse(voteItemIdPosition);
                    votingsAdapter.updateClickedVoteItem(voteItemId, voteItemIdPosition);
                }

                // The list is redrawn even when no row was changed.
                votingsAdapter.notifyDataSetChanged();
            }

        }

    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) activity;

    }

    @Override
    public void onDetach()
    {
        mainActivity = null;
        super.onDetach();
    }

    /********************
     *
     *      Listeners
     *
     *******************/

    // this class listens to the result of a vote on one of the photos
    // it hides dialogs and refreshes adapter
    private class VoteForPhotoListener implements RequestListener<VoteToPostResponse>
    {
        /**
         * Row position and voting id captured when the vote is sent, so the answer updates the row
         * that was tapped.
         */
        int position;
        int voteId;

        private VoteForPhotoListener(int position,int voteId)
        {
            this.position = position;
            this.voteId = voteId;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // The server never got the vote, so it is no longer stored as cast and can be sent again.
            UserDataStore.setIdStateToNOTVoted(votingsAdapter.getContext(), voteId);
            // Closes whichever dialog the vote flow opened, loading or question.
            hideDialogs();
            if (getActivity() != null)
            {
                Toast.makeText(getActivity(), getString(R.string.dialog_error_connection), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestSuccess(VoteToPostResponse voteToPostResponse)
        {
            // The server reports refusals in the message of a successful response. The three
            // messages are matched exactly; a null or any other message counts as an accepted
            // vote.
            if (voteToPostResponse.getMessage() != null && voteToPostResponse.getMessage().equals("Voting is inactive"))
            {
                // For an inactive voting the row is left unchanged, and the locally stored voted
                // flag stays set.
                if(getActivity() != null)
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_vote_inactive), Toast.LENGTH_SHORT).show();
                }
                hideDialogs();
            }
            else if (voteToPostResponse.getMessage() != null && (voteToPostResponse.getMessage().equals("Facebook user has already voted") || voteToPostResponse.getMessage().equals("Facebook user is outside voting group scope")))
            {
                if (getActivity() != null)
                {
                    Toast.makeText(getActivity(), getString(R.string.toast_vote_unavaliable), Toast.LENGTH_SHORT).show();
                }

            /** disable clicks on clicked item*/
                votingsAdapter.setItemVotableToFalse(position);
                // Redraws the list so the row shows that it no longer takes votes.
                votingsAdapter.notifyDataSetChanged();

                hideDialogs();

            }
            else
            {
                // Accepted vote: refreshAdapterAndItemOnPosition updates the row, closes the
                // dialogs and confirms with a toast.
                refreshAdapterAndItemOnPosition(voteId,position);
            }
        }
    }

    // this class listens state of votes fetching request
    // if time out then error interface is thrown otherwise it set votes in adapter to be displayed
    // if votes query returns empty list then special empty mode interface is displayed
    // this method also handles operation of adding votes to list view when user scrolls list
    private class VotesFetchedListener implements RequestListener<VoteList>
    {

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // Any failure, even for a later page, swaps in the error screen while the fragment is
            // attached.
            if (mainActivity != null)
                mainActivity.setupErrorFragment();
        }

        @Override
        public void onRequestSuccess(VoteList voteList)
        {
            // A loading row exists only after a scroll request; with an empty adapter, as before
            // the first page, nothing is removed.
            if(votingsAdapter.getCount()!=0)
                votingsAdapter.deleteLoadingItem();
            if (voteList != null && voteList.getVoteList() != null && voteList.getVoteList().size() != 0)
            {


                // Adds a page only once per offset, e.g. two responses for offset 0 from
                // onActivityCreated and onResume add the 15 votings a single time.
                if (lastAddedOffset != offset)
                {
                    votingsAdapter.addVoteListData(voteList.getVoteList());
                    lastAddedOffset = offset;
                }

                // The first non-empty page swaps the loading view for the list; later pages leave
                // these already set.
                llLoading.setVisibility(View.GONE);
                lvVoteList.setVisibility(View.VISIBLE);
                // Re-enables the scroll trigger only now, so the next page is not asked for before
                // this one has arrived.
                shouldDataBeFetched = true;
                wasDataFetchedOnStart = true;
            }
            else
            {
                if(votingsAdapter != null && mainActivity != null)
                {
                    // Only an empty first result shows the empty-list screen. An empty later page
                    // leaves the list as it is, and since shouldDataBeFetched stays false, scroll
                    // loading ends there.
                    if (votingsAdapter.getCount() == 0)
                    {
                        mainActivity.setupEmptyListFragment();
                    }
                }
            }
        }
    }
}
