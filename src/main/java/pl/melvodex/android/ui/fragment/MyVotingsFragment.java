/*
 * Shows the signed-in user's own votings in a paged list and lets them open a preview of a vote or
 * delete one. onViewCreated builds the adapter and listeners and requests the first page. Near the
 * end of the list the scroll listener requests the next page. VotesFetchedListener appends results
 * or swaps in the empty-list or error fragment. Delete and preview clicks read their data from
 * view tags that the adapter sets. mainActivity is set in onAttach and cleared in onDetach, and it
 * is the only route to the request manager, analytics and fragment switching.
 */
package pl.melvodex.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.DeleteResponse;
import pl.melvodex.android.backend.data.model.VoteList;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.request.DeleteVotingRequest;
import pl.melvodex.android.backend.request.GetVotesForIdRequest;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.PreviewVoteActivity;
import pl.melvodex.android.ui.activity.base.RoboSherlockFragment;
import pl.melvodex.android.ui.adapter.VotingsAdapter;
import pl.melvodex.android.ui.dialog.DeleteVoteDialog;
import pl.melvodex.android.ui.utils.MixPanelTools;

import roboguice.inject.InjectView;

public class MyVotingsFragment extends RoboSherlockFragment{

	public static final String TAG = "MyVotings_Fragment";
	@InjectView(R.id.lvVoteList)
	private ListView lvVoteList;
	@InjectView(R.id.llLoading)
	private LinearLayout llLoading;
	private VotingsAdapter votingsAdapter;
	/**
	 * Set in onAttach, which runs before onViewCreated and onActivityCreated, so the first request
	 * and the open-window event can use it without a null check.
	 */
	private MainActivity mainActivity;
	/**
	 * One dialog is reused for every delete; each delete click replaces its OK listener, so OK
	 * always acts on the most recently clicked vote.
	 */
	private DeleteVoteDialog deleteVoteDialog = DeleteVoteDialog.newInstance();
	/**
	 * Lets only one page request be in flight at a time. The scroll listener clears it and only a
	 * successful page with an active vote sets it again, so after an empty, all-inactive or failed
	 * page no further pages are requested.
	 */
	private boolean shouldDataBeFetched = true;
	/**
	 * Paging offset sent to the server, advanced by 15 per scroll-triggered request (0, 15, 30,
	 * ...).
	 */
	private int offset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_votings, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupListView();
		// Uses the field offset, which is 0 on first creation.
		getVotes(offset);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MixPanelTools.trackOpenWindow(mainActivity.getMixpanel(), "users votings list.");
	}
	
	private void getVotes(int offset) {
		// The request is keyed by the stored user with local id 1, whose Facebook id string is
		// parsed to a long, so that user must already be stored.
		GetVotesForIdRequest getVotesForIdRequest = new GetVotesForIdRequest(offset, Long.valueOf(UserRepository.getUserForId(getActivity(), 1L).getFacebook_id()));
		VotesFetchedListener votesFetchedListener = new VotesFetchedListener();
		// ALWAYS_EXPIRED makes the request manager treat cached data as stale, so each page is
		// fetched again.
		mainActivity.getContentManager().execute(getVotesForIdRequest, getVotesForIdRequest.getCacheKey(), DurationInMillis.ALWAYS_EXPIRED, votesFetchedListener);
	}
	
	private void setupListView() {
		votingsAdapter = new VotingsAdapter(getActivity(), 0);
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true) {

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		        	// load the next page when the list is scrolled close to its end
		        	if (lvVoteList.getLastVisiblePosition() == votingsAdapter.getCount()-4 && shouldDataBeFetched) {
		        		// Cleared before the request so later onScroll calls for the same position
		        		// do not start duplicate requests. For example, with 15 rows the trigger
		        		// fires when the last visible position is 11.
		        		shouldDataBeFetched = false;
		        		// The placeholder row is removed again in
		        		// VotesFetchedListener.onRequestSuccess before new rows are appended.
		        		votingsAdapter.addLoadingItem();
		        		offset = offset + 15;
		        		getVotes(offset);
		        		
		        	}
		    }

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        super.onScrollStateChanged(view, scrollState);
		    }
		};
		lvVoteList.setAdapter(votingsAdapter);

		votingsAdapter.setDeleteVoteListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter stores the vote id and row position as tags on the delete view; both
				// are captured here for the dialog's OK callback.
				final int clickedVoteId = (Integer)v.getTag(R.id.tag_vote_id);
				final int votePosition = (Integer)v.getTag(R.id.tag_position);
				deleteVoteDialog.setOnOkClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MixPanelTools.trackDeleteVote(mainActivity.getMixpanel());
						EasyTracker easyTracker = EasyTracker.getInstance(mainActivity);
						easyTracker.send(MapBuilder.createEvent("Vote deleted", "User deleted vote", "", null).build());
						// Deletion starts only after the user confirms in the dialog; the row is
						// removed once the server responds.
						deleteVote(clickedVoteId, votePosition, votingsAdapter);
					}
				});
				deleteVoteDialog.show(mainActivity.getSupportFragmentManager(), "DeleteVoteDialog");
			}
		});
		
		votingsAdapter.setZoomVoteListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, PreviewVoteActivity.class);
				// This tag is unboxed directly, so the adapter must set it on every zoom view; the
				// other tags are optional.
				boolean includeVoteOption = (Boolean)v.getTag(R.id.tag_include_vote_option);
				intent.putExtra("includeVoteOption", includeVoteOption);
				if (v.getTag(R.id.tag_positive_value) != null) {
					long positiveValue = (Long)v.getTag(R.id.tag_positive_value);
					intent.putExtra("positive", positiveValue);
				}
				if (v.getTag(R.id.tag_negative_value) != null) {
					long negativeValue = (Long)v.getTag(R.id.tag_negative_value);
					intent.putExtra("negative", negativeValue);
				}
				// Photo URLs are passed only when present and non-empty, so the preview gets no
				// extra for a missing photo.
				if (v.getTag(R.id.tag_first_photo_url) != null && !((String)v.getTag(R.id.tag_first_photo_url)).equals("")) {
					String firstImageUrl = (String)v.getTag(R.id.tag_first_photo_url);
					intent.putExtra("firstPhotoUrl", firstImageUrl);
				}
				if (v.getTag(R.id.tag_second_photo_url) != null && !((String)v.getTag(R.id.tag_second_photo_url)).equals("")) {
					String secondImageUrl = (String)v.getTag(R.id.tag_second_photo_url);
					intent.putExtra("secondPhotoUrl", secondImageUrl);
				}
				if (v.getTag(R.id.tag_third_photo_url) != null && !((String)v.getTag(R.id.tag_third_photo_url)).equals("")) {
					String thirdImageUrl = (String)v.getTag(R.id.tag_third_photo_url);
					intent.putExtra("thirdPhotoUrl", thirdImageUrl);
				}
				if (v.getTag(R.id.tag_description) != null) {
					String description = (String)v.getTag(R.id.tag_description);
					intent.putExtra("voteQuestion", description);
				}
				mainActivity.startActivity(intent);
			}
		});

		lvVoteList.setOnScrollListener(listener);
	}

	private void deleteVote(int voteId, int position, VotingsAdapter adapter) {
		DeleteVotingRequest request = new DeleteVotingRequest(voteId, Long.valueOf(UserRepository.getUserForId(getActivity(), 1L).getFacebook_id()));
		DeleteVoteResponseListener deleteVoteResponseListener = new DeleteVoteResponseListener(position, adapter);
		// The delete result may be cached for 300000 ms, which is five minutes.
		mainActivity.getContentManager().execute(request, request.getCacheKey(), 300000L, deleteVoteResponseListener);
	}
	
	/**
	 * Returns true as soon as any one vote is active. An empty list returns false.
	 */
	private boolean isAnyVoteActive(VoteList votelist) {
		boolean isAnyVoteActive = false;
		for (int i=0; i<votelist.getVoteList().size(); i++) {
			if (votelist.getVoteList().get(i).isVoteActive()) {
				isAnyVoteActive = true;
				break;
			}
		}
		return isAnyVoteActive;
	}
	
	private class VotesFetchedListener implements RequestListener<VoteList> {

		@Override
		public void onRequestFailure(SpiceException exception) {
			Log.d("ABC", ""+exception);
			// The request can finish after detach, when mainActivity is null; then nothing is
			// shown.
			if (mainActivity != null) {
				mainActivity.setupErrorFragment();
			}
		}

		@Override
		public void onRequestSuccess(VoteList votelist) {
			// A non-empty adapter means this response answers a scroll-triggered page and the
			// loading row is at the end. On the first load the count is 0 and nothing is removed.
			if (votingsAdapter.getCount() != 0) {
				votingsAdapter.deleteLoadingItem();
			}
			// A page is appended only if it has at least one active vote. A page of only inactive
			// votes is dropped and, as with an empty page, paging stops.
			if (votelist != null && votelist.getVoteList() != null && votelist.getVoteList().size() != 0 && isAnyVoteActive(votelist)) {
				votingsAdapter.addVoteListDataWithResultsVisible(votelist.getVoteList());
				llLoading.setVisibility(View.GONE);
				lvVoteList.setVisibility(View.VISIBLE);
				shouldDataBeFetched = true;
			} else if (votingsAdapter != null && mainActivity != null && votingsAdapter.getCount() == 0){
				mainActivity.setupEmptyListFragment();
			}
		}
	}

	private class DeleteVoteResponseListener implements RequestListener<DeleteResponse> {

		private int votePosition;
		private VotingsAdapter adapter;

		private DeleteVoteResponseListener(int votePosition, VotingsAdapter adapter) {
			this.votePosition = votePosition;
			this.adapter = adapter;
		}

		@Override
		public void onRequestFailure(SpiceException exception) {
			// On failure the dialog closes and the row stays in the list.
			deleteVoteDialog.dismiss();
			Log.d("ABC", ""+exception);

		}

		@Override
		public void onRequestSuccess(DeleteResponse result) {
			// votePosition was captured when delete was tapped, so it is the row's index at that
			// moment.
			adapter.deleteVoteOnPosition(votePosition);
			adapter.notifyDataSetChanged();
			deleteVoteDialog.dismiss();

		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}
	
	@Override
	public void onDetach() {
		// Cleared so listeners that finish after detach see null here. The empty-list branch and
		// the failure check for it.
		mainActivity = null;
		super.onDetach();
	}
}
