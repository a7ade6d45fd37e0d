/*
 * Drives the screen where a user reviews up to three picked photos, sets a question text and
 * publishes a vote, then sends it through a multi-step chain: sign in to the backend, create an
 * empty vote, upload the photos through PhotoUploadService, attach each uploaded photo, post to
 * Facebook and update the vote with the feed id. The single method manageVoteCreationFlow advances
 * that chain one step per call, with currentState naming the step in progress and isLoading
 * blocking re-entry while a step waits. Every async answer (request listeners, the upload
 * broadcast, the Facebook handler) clears isLoading and calls back into it. Any failure resets to
 * idle so the publish button can restart the chain from the beginning.
 */
package pl.melvodex.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.PhotoAddToVoteResponse;
import pl.melvodex.android.backend.data.model.VoteCreatedData;
import pl.melvodex.android.backend.data.model.database.Photo;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.PhotoRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.backend.request.AddPhotoToVoteRequest;
import pl.melvodex.android.backend.request.CreateFbVoteRequest;
import pl.melvodex.android.backend.request.CreateVoteRequest;
import pl.melvodex.android.backend.request.UpdateVoteRequest;
import pl.melvodex.android.backend.service.PhotoUploadService;
import pl.melvodex.android.ui.activity.base.BaseLoginActivity;
import pl.melvodex.android.ui.adapter.DropDownAdapter;
import pl.melvodex.android.ui.dialog.DeleteVoteCreateDialog;
import pl.melvodex.android.ui.dialog.DeleteVotePhotoDialog;
import pl.melvodex.android.ui.dialog.LoadingDialog;
import pl.melvodex.android.ui.utils.AppTools;
import pl.melvodex.android.ui.utils.FbUtils;
import pl.melvodex.android.ui.utils.MixPanelTools;
import pl.melvodex.android.ui.utils.UserDataStore;

import roboguice.inject.InjectView;

public class CreateVoteActivity extends BaseLoginActivity {

	/**
	 * Broadcast action the upload service is expected to send; onResume registers the receiver for
	 * it, and only this action lets the flow move past the upload step.
	 */
	public static final String ACTION_PHOTOS_UPLOADED = "pl.melvodex.android.ACTION_PHOTOS_UPLOADED";

	@InjectView(R.id.hsvPhotoContainer)
	private HorizontalScrollView hsvPhotoContainer;

	@InjectView(R.id.btnSetTitle)
	private ImageButton btnSetTitle;

	@InjectView(R.id.btnCreateVote)
	private ImageButton btnCreateVote;

	/**
	 * Three fixed photo slots, each an image plus a cancel button; slot numbers 1 to 3 are the
	 * keys used in the photo maps and the view tags set in setupPreview.
	 */
	@InjectView(R.id.ivFirstPhoto)
	private ImageView ivFirstPhoto;

	@InjectView(R.id.ivFirstCancel)
	private ImageButton ivFirstCancel;

	@InjectView(R.id.ivSecondPhoto)
	private ImageView ivSecondPhoto;

	@InjectView(R.id.ivSecondCancel)
	private ImageButton ivSecondCancel;

	@InjectView(R.id.ivThirdPhoto)
	private ImageView ivThirdPhoto;

	@InjectView(R.id.ivThirdCancel)
	private ImageButton ivThirdCancel;

	@InjectView(R.id.etFacebookTitles)
	private EditText etFacebookTitles;

	@InjectView(R.id.lvDropDownList)
	private ListView lvDropDownList;

	@InjectView(R.id.btnReturn)
	private Button btnReturn;

	@InjectView(R.id.rlDropDownContainer)
	private RelativeLayout rlDropDownContainer;

	@InjectView(R.id.llSynchro)
	private LinearLayout llSynchro;

	@InjectView(R.id.rlEditTextContainer)
	private RelativeLayout rlEditTextContainer;

	/**
	 * True while the title suggestion list is open; handleDropDownOptions flips it, and the back
	 * button closes the list instead of leaving while it is set.
	 */
	private boolean isDropDownVisible;
	/**
	 * Guards against double taps on publish; it is cleared on every branch that does not continue
	 * the flow, by manageLoadingDialog and by resetStateAndLoadingStatus.
	 */
	private boolean isPublishButtonPressed;

	/**
	 * Built once in onCreate and reused: the photo count, the upload and delete arrays are added
	 * as extras over time before startService.
	 */
	private Intent startServiceIntent;

	private Long voteId;
	private DropDownAdapter dropDownAdapter;

	/**
	 * Names the step currently running rather than the last finished one, because every step
	 * method sets its state before firing its request; it is saved across recreation so onCreate
	 * can resume.
	 */
	private int currentState = STATE_IDLE;
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOGIN = 1;
	public static final int STATE_CREATE_EMPTY_VOTE = 2;
	public static final int STATE_UPLOAD_PHOTOS_TO_API = 3;
	public static final int STATE_ADD_PHOTOS_TO_VOTE = 4;
	public static final int STATE_PUBLISH_VOTE_TO_FB = 5;
	public static final int STATE_UPDATE_VOTE = 6;

	private Vote vote;
	private VoteCreatedData voteCreatedData;
	private LoggedUserData loggedUserData;

	/**
	 * True while a step waits for an async answer; callbacks only continue the flow if it is still
	 * set, so a reset after an error stops late answers from advancing the chain.
	 */
	private boolean isLoading = false;
	/**
	 * Index of the next uploaded photo to attach; it walks the two upload arrays in parallel.
	 */
	private int photosAddedToVote = 0;
	private String[] uploadedPhotosBigUrls;
	private String[] uploadedPhotosSmallUrls;

	/**
	 * Slot number to local file path of the thumbnail copy that will be uploaded; filled by
	 * ImageLoadingListener once a thumbnail loads.
	 */
	private HashMap<Integer, String> photoUrlsToUpload = new HashMap<Integer, String>();
	/**
	 * Slot number to the MediaStore content URI of the same temporary copy, kept so the copy can
	 * be removed when a photo is cancelled or the vote discarded.
	 */
	private HashMap<Integer, String> photoUrlsToDelete = new HashMap<Integer, String>();

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LoadingDialog loadingDialog = LoadingDialog.newInstance();
	private DeleteVotePhotoDialog deletePhotoDialog = DeleteVotePhotoDialog.newInstance();
	private DeleteVoteCreateDialog deleteVoteCreateDialog = DeleteVoteCreateDialog.newInstance();
	private String facebookFeedID;

	/**
	 * Counts Facebook posting retries; dispatchMessage allows three retries, so four attempts in
	 * all, before giving up.
	 */
	private int fbCreateVoteErrorCounter = 0;
	private boolean isUserLogged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		initActionBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_vote);
		// Restores voteId and, after recreation, the step that was running.
		retriveData(savedInstanceState);
		vote = VotingRepository.getVoteForId(this, voteId);
		startServiceIntent = new Intent(this, PhotoUploadService.class);
		startServiceIntent.putExtra("voteID", voteId);
		// After recreation isLoading is false again, so this call re-runs the step matching the
		// restored state; for example a restored STATE_LOGIN fires createVoteOnApi again.
		if (currentState != STATE_IDLE) {
			manageVoteCreationFlow();
		}
		setupButtons();
		setupEditTextView();
		setupDropDownList();
		setupPreview();
		rlDropDownContainer.setVisibility(View.GONE);
		setupViewIfUserLogged();

		// An already open Facebook session marks the user as logged in, so publishing goes
		// straight to the permission check instead of logging in.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			isUserLogged = true;
			btnCreateVote.setVisibility(View.VISIBLE);
			llSynchro.setVisibility(View.GONE);
		}
	}

	private void setupViewIfUserLogged() {

		if (!isUserLogged) {
			btnCreateVote.setVisibility(View.VISIBLE);
			llSynchro.setVisibility(View.GONE);
		} else {
			btnCreateVote.setVisibility(View.INVISIBLE);
			llSynchro.setVisibility(View.VISIBLE);
			manageView();
		}
	}

	/**
	 * Called after a successful sign-in to switch the bottom area from the sync indicator to the
	 * publish button.
	 */
	private void manageView() {
		isUserLogged = true;
		btnCreateVote.setVisibility(View.VISIBLE);
		llSynchro.setVisibility(View.GONE);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_create_vote);
	}

	/**
	 * On first launch the vote id comes from the starting intent's "voteID" extra; after
	 * recreation both the id and the flow state come from the saved bundle.
	 */
	private void retriveData(Bundle savedInstanceState) {

		if (savedInstanceState == null) {
			voteId = getIntent().getExtras().getLong("voteID");
		}
		else {
			voteId = savedInstanceState.getLong("voteID");
			currentState = savedInstanceState.getInt("currentState");
		}
	}

	private void setupButtons() {

		btnCreateVote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each path that does not move on to the flow or to login clears the flag again so
				// the next tap is honoured; the login path leaves it set until the loading dialog
				// or an error clears it.
				if (!isPublishButtonPressed) {
					isPublishButtonPressed = true;
					if (AppTools.isNetworkAvailable(CreateVoteActivity.this)) {
						if (isUserLogged) {
							// The flow only starts once publish permissions are in place; the
							// false return keeps the user on this screen with the button
							// re-enabled.
							if (FbUtils.checkAndReauthorizePublishPermissions(CreateVoteActivity.this, false)) {
								saveDescriptionInDB();
								manageVoteCreationFlow();
							}
							else {
								isPublishButtonPressed = false;
							}

						}
						else {
							loginToFacebook();
						}
					}
					else {
						isPublishButtonPressed = false;
						Toast.makeText(CreateVoteActivity.this, getString(R.string.toast_offline), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btnSetTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Turns on suggestion mode with an empty filter, then clears the text; clearing
				// triggers the text watcher, which filters by the now empty text and keeps the
				// list hidden until the user types.
				shouldShowTitles = true;
				filterResults(false);
				etFacebookTitles.setText("");
				handleDropDownOptions();
			}
		});

		ivFirstCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				deletePhotoDialog.setOnOkClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The photo count in the service intent tracks how many slots are shown;
						// removing the last one discards the whole draft and returns to the main
						// screen.
						int currentPhotosInIntent = startServiceIntent.getIntExtra("photoNumber", 0);
						currentPhotosInIntent--;

						// no temporary copy yet while the thumbnail loads; its loading is cancelled
						if (photoUrlsToDelete.get(1) != null) {
							getContentResolver().delete(Uri.parse(photoUrlsToDelete.get(1)), null, null);
						}
						imageLoader.cancelDisplayTask(ivFirstPhoto);

						if (currentPhotosInIntent != 0) {
							startServiceIntent.putExtra("photoNumber", currentPhotosInIntent);
						}
						else {
							refreshDatabaseAndMemory();
							goToCreateVoteFragment(false, null);
						}

						ivFirstPhoto.setVisibility(View.GONE);
						ivFirstCancel.setVisibility(View.GONE);
						photoUrlsToUpload.remove(1);
						photoUrlsToDelete.remove(1);
						deletePhotoDialog.dismiss();
					}
				});

				deletePhotoDialog.show(getSupportFragmentManager(), "DeleteVotePhotoDialog");
			}
		});

		ivSecondCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				deletePhotoDialog.setOnOkClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						int currentPhotosInIntent = startServiceIntent.getIntExtra("photoNumber", 0);
						currentPhotosInIntent--;

						if (photoUrlsToDelete.get(2) != null) {
							getContentResolver().delete(Uri.parse(photoUrlsToDelete.get(2)), null, null);
						}
						imageLoader.cancelDisplayTask(ivSecondPhoto);

						if (currentPhotosInIntent != 0) {
							startServiceIntent.putExtra("photoNumber", currentPhotosInIntent);
						}
						else {
							refreshDatabaseAndMemory();
							goToCreateVoteFragment(false, null);
						}
						ivSecondPhoto.setVisibility(View.GONE);
						ivSecondCancel.setVisibility(View.GONE);
						photoUrlsToUpload.remove(2);
						photoUrlsToDelete.remove(2);
						deletePhotoDialog.dismiss();
					}
				});

				deletePhotoDialog.show(getSupportFragmentManager(), "DeleteVotePhotoDialog");
			}
		});

		ivThirdCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				deletePhotoDialog.setOnOkClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						int currentPhotosInIntent = startServiceIntent.getIntExtra("photoNumber", 0);
						currentPhotosInIntent--;

						if (photoUrlsToDelete.get(3) != null) {
							getContentResolver().delete(Uri.parse(photoUrlsToDelete.get(3)), null, null);
						}
						imageLoader.cancelDisplayTask(ivThirdPhoto);

						if (currentPhotosInIntent != 0) {
							startServiceIntent.putExtra("photoNumber", currentPhotosInIntent);
						}
						else {
							refreshDatabaseAndMemory();
							goToCreateVoteFragment(false, null);
						}
						ivThirdPhoto.setVisibility(View.GONE);
						ivThirdCancel.setVisibility(View.GONE);
						photoUrlsToUpload.remove(3);
						photoUrlsToDelete.remove(3);
						deletePhotoDialog.dismiss();
					}
				});

				deletePhotoDialog.show(getSupportFragmentManager(), "DeleteVotePhotoDialog");
			}
		});

	}

	/**
	 * Returns to MainActivity with the vote id and a success flag; FLAG_ACTIVITY_CLEAR_TOP drops
	 * this screen and anything above MainActivity, and an optional message is passed only when it
	 * is non-empty.
	 */
	private void goToCreateVoteFragment(boolean success, String dialogContent) {

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("voteID", voteId);
		intent.putExtra("afterVoteCreateSuccess", success);

		if (dialogContent != null && !dialogContent.equals("")) {
			intent.putExtra("dialogContent", dialogContent);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * An empty title falls back to the hint question text so the vote always gets a description.
	 */
	private void saveDescriptionInDB() {

		if (etFacebookTitles.getText() != null && !etFacebookTitles.getText().toString().equals("")) {
			vote.setDescription(etFacebookTitles.getText().toString());
		}
		else {
			vote.setDescription(getString(R.string.details_hint_question));
		}

		vote = VotingRepository.getVoteForId(this, voteId);
		VotingRepository.insertOrUpdate(this, vote);
	}

	private void setupEditTextView() {

		// Pre-fills the title from a stored description, then moves the cursor to the end.
		if (vote.getDescription() != null && !vote.getDescription().equals("")) {
			etFacebookTitles.setText(VotingRepository.getVoteForId(this, voteId).getDescription());
		}
		else {
			etFacebookTitles.setText("");
		}

		etFacebookTitles.setSelection(etFacebookTitles.getText().length());
		etFacebookTitles.setTextColor(getResources().getColor(R.color.gray555555));

		etFacebookTitles.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Filtering only runs in suggestion mode; typed text after tapping the field
				// itself does not open the list.
				if (shouldShowTitles) {
					filterResults(true);
					etFacebookTitles.setSelection(etFacebookTitles.getText().length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// Tapping the field directly leaves suggestion mode, so typing there is free text.
		etFacebookTitles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				shouldShowTitles = false;
			}
		});

	}

	private boolean shouldShowTitles = false;

	/**
	 * With shouldbeFiltered false the filter is empty, which always hides the list; with true the
	 * current text is the filter, and the list shows only when that text is non-empty and the
	 * adapter still has matches.
	 */
	private void filterResults(boolean shouldbeFiltered) {

		String filterString = "";
		if (shouldbeFiltered) {
			filterString = etFacebookTitles.getText().toString();
		}

		dropDownAdapter.setFilterString(filterString);

		if (filterString != null && filterString.length() > 0 && dropDownAdapter.getCount() != 0) {
			rlDropDownContainer.setVisibility(View.VISIBLE);
		}
		else {
			rlDropDownContainer.setVisibility(View.GONE);
		}
	}

	private void setupDropDownList() {

		dropDownAdapter = new DropDownAdapter(this);
		lvDropDownList.setAdapter(dropDownAdapter);
		// Filter and show titles tab
		filterResults(true);

		lvDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				shouldShowTitles = false;
				etFacebookTitles.setText(dropDownAdapter.getItem(position));
				handleDropDownOptions();
			}
		});
	}

	/**
	 * Toggles the suggestion list: it opens only when closed, non-empty and in suggestion mode;
	 * every other case closes it, which is how a pick or the back button hides it.
	 */
	public void handleDropDownOptions() {

		if (!isDropDownVisible && dropDownAdapter.getCount() != 0 && shouldShowTitles) {
			rlDropDownContainer.setVisibility(View.VISIBLE);
			isDropDownVisible = true;
		}
		else {
			rlDropDownContainer.setVisibility(View.GONE);
			isDropDownVisible = false;
		}
	}

	/**
	 * Caches are cleared first so each thumbnail is decoded again and ImageLoadingListener runs
	 * for every slot, which is what fills the upload and delete maps.
	 */
	private void setupPreview() {

		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();

		if (vote.getPhotoList().size() >= 1) {
			ivFirstPhoto.setVisibility(View.VISIBLE);
			ivFirstCancel.setVisibility(View.VISIBLE);
			imageLoader.displayImage(vote.getPhotoList().get(0).getUri(), ivFirstPhoto, AppConfig.IMAGE_LOADER_DEFAULT,
					new ImageLoadingListener());
			// Each filled slot overwrites the count, so it ends equal to the number of photos; for
			// example two photos leave photoNumber at 2.
			startServiceIntent.putExtra("photoNumber", 1);
			ivFirstPhoto.setTag(R.id.tag_photo_id, 1);
		}

		if (vote.getPhotoList().size() >= 2) {
			ivSecondPhoto.setVisibility(View.VISIBLE);
			ivSecondCancel.setVisibility(View.VISIBLE);
			imageLoader.displayImage(vote.getPhotoList().get(1).getUri(), ivSecondPhoto, AppConfig.IMAGE_LOADER_DEFAULT,
					new ImageLoadingListener());
			startServiceIntent.putExtra("photoNumber", 2);
			ivSecondPhoto.setTag(R.id.tag_photo_id, 2);
		}

		if (vote.getPhotoList().size() >= 3) {
			ivThirdPhoto.setVisibility(View.VISIBLE);
			ivThirdCancel.setVisibility(View.VISIBLE);
			imageLoader.displayImage(vote.getPhotoList().get(2).getUri(), ivThirdPhoto, AppConfig.IMAGE_LOADER_DEFAULT,
					new ImageLoadingListener());
			startServiceIntent.putExtra("photoNumber", 3);
			ivThirdPhoto.setTag(R.id.tag_photo_id, 3);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Hands login and permission results to the Facebook session so its callbacks can finish.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

	}

	@Override
	protected void onResume() {

		super.onResume();
		vote = VotingRepository.getVoteForId(this, voteId);
		rlDropDownContainer.setVisibility(View.GONE);
		isDropDownVisible = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PHOTOS_UPLOADED);
		// The receiver is only registered while the screen is in the foreground; onPause removes
		// it again.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {

		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {

		// Both values are read back by retriveData when the activity is recreated.
		outstate.putLong("voteID", this.voteId);
		outstate.putInt("currentState", this.currentState);
		super.onSaveInstanceState(outstate);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The service returns two parallel arrays, one large and one small URL per uploaded
			// photo; addPhotosToVote reads the same index from both.
			uploadedPhotosBigUrls = intent.getExtras().getStringArray("UploadedPhotosBigUrls");
			uploadedPhotosSmallUrls = intent.getExtras().getStringArray("UploadedPhotosSmallUrls");

			// An empty or missing result is treated as a connection error, which resets the flow;
			// since that clears isLoading, the check below then does not continue the chain.
			if (uploadedPhotosBigUrls == null || uploadedPhotosSmallUrls == null || uploadedPhotosBigUrls.length == 0
					|| uploadedPhotosSmallUrls.length == 0) {
				handleListenerError(null, R.string.dialog_error_connection);
				AppTools.showShortToast(CreateVoteActivity.this, getString(R.string.toast_socket_timeout));
			}

			if (action.equals(ACTION_PHOTOS_UPLOADED)) {
				if (isLoading) {
					isLoading = false;
					manageVoteCreationFlow();
				}
			}
		}
	};

	/**
	 * Flow managing methods
	 */

	private void manageVoteCreationFlow() {
		// Each branch needs isLoading false, so only one step runs at a time; the chain is IDLE to
		// LOGIN (sign-in), LOGIN to CREATE_EMPTY_VOTE, then upload, attach photos, Facebook post
		// and update, each step's answer calling back here.
		if (currentState == STATE_IDLE && !isLoading) {
			isLoading = true;
			currentState = STATE_LOGIN;
			manageLoadingDialog();
			loginUserToApi();
		}
		else if (currentState == STATE_LOGIN && !isLoading) {
			isLoading = true;
			updateLoadingDialogProgress();
			createVoteOnApi();
		}
		else if (currentState == STATE_CREATE_EMPTY_VOTE && !isLoading && vote.getPhotoList() != null) {
			isLoading = true;
			currentState = STATE_UPLOAD_PHOTOS_TO_API;
			updateLoadingDialogProgress();
			// Both maps are flattened in slot order before the service starts; the service's
			// completion broadcast resumes the flow.
			startServiceIntent.putExtra("photosToUploadArray", createPhotoToUploadArray(photoUrlsToUpload));
			startServiceIntent.putExtra("photosToDeleteArray", createPhotoToUploadArray(photoUrlsToDelete));
			startService(startServiceIntent);

		}
		else if (currentState == STATE_UPLOAD_PHOTOS_TO_API && !isLoading) {
			isLoading = true;
			updateLoadingDialogProgress();

			// Attaching restarts from the first uploaded photo each time this step runs.
			photosAddedToVote = 0;
			addPhotosToVote();
		}
		else if (currentState == STATE_ADD_PHOTOS_TO_VOTE && !isLoading) {
			isLoading = true;
			updateLoadingDialogProgress();

			createFacebookVote();
		}
		else if (currentState == STATE_PUBLISH_VOTE_TO_FB && !isLoading) {
			isLoading = true;
			updateLoadingDialogProgress();

			updateVote();
		}

	}

	/**
	 * Collects the non-null values for slots 1 to 3 in slot order into a compact array; for
	 * example slots 1 and 3 filled give a two-element array with slot 1 first, and an empty map
	 * gives an empty array.
	 */
	private String[] createPhotoToUploadArray(HashMap<Integer, String> list) {

		List<String> listOfUrls = new ArrayList<String>();

		for (int i = 1; i <= 3; i++) {

			if (list.get(i) != null) {
				listOfUrls.add(list.get(i));
			}
		}

		String[] photosToUpload = new String[listOfUrls.size()];

		for (int j = 0; j <= listOfUrls.size() - 1; j++) {
			photosToUpload[j] = listOfUrls.get(j);
		}

		return photosToUpload;
	}

	/**
	 * Shows the text for whichever state is current at the time of the call, so the caller's
	 * ordering decides which step text is shown.
	 */
	private void updateLoadingDialogProgress() {
		switch (currentState) {

			case STATE_LOGIN:
				loadingDialog.updateStatus(R.string.dialog_loading_step_one);
				break;

			case STATE_CREATE_EMPTY_VOTE:
				loadingDialog.updateStatus(R.string.dialog_loading_step_two);
				break;

			case STATE_UPLOAD_PHOTOS_TO_API:
				loadingDialog.updateStatus(R.string.dialog_loading_step_three);
				break;

			case STATE_ADD_PHOTOS_TO_VOTE:
				loadingDialog.updateStatus(R.string.dialog_loading_step_four);
				break;

			case STATE_PUBLISH_VOTE_TO_FB:
				loadingDialog.updateStatus(R.string.dialog_loading_step_five);
				break;

			case STATE_UPDATE_VOTE:
				loadingDialog.updateStatus(R.string.dialog_loading_step_six);
				break;
		}
	}

	/**
	 * Netowork methods
	 */

	@Override
	public void onUserLogin(LoggedUserData loggedUserData) {

		super.onUserLogin(loggedUserData);
		manageView();
		this.loggedUserData = loggedUserData;
		if (currentState == STATE_IDLE) {
			// Signed in just now, so the flow goes on after its own sign-in step: a second sign-in
			// under the same cache key could join this answered request and wait for ever.
			isLoading = true;
			currentState = STATE_LOGIN;
			manageLoadingDialog();
		}
		// Clearing isLoading lets the LOGIN branch of the flow run next, which creates the empty
		// vote; the title is saved before that so the backend request can use it.
		isLoading = false;
		saveDescriptionInDB();
		manageVoteCreationFlow();
	}

	@Override
	public void onLoginError(SpiceException exception) {

		super.onLoginError(exception);
		handleListenerError(exception, R.string.dialog_error_connection);
	}

	/**
	 * The request id is the state constant; ALWAYS_EXPIRED means no cached answer is reused, so
	 * the vote is created anew on each attempt.
	 */
	private void createVoteOnApi() {
		currentState = STATE_CREATE_EMPTY_VOTE;
		CreateVoteRequest request = new CreateVoteRequest(this, loggedUserData, voteId);

		VoteCreatedListener voteCreatedListener = new VoteCreatedListener();
		getContentManager().execute(request, STATE_CREATE_EMPTY_VOTE, DurationInMillis.ALWAYS_EXPIRED, voteCreatedListener);
	}

	private void addPhotosToVote() {
		currentState = STATE_ADD_PHOTOS_TO_VOTE;

		PhotosAddedToVoteListener photosAddedToVoteListener = new PhotosAddedToVoteListener();
		// Sends one photo per request, taking the big and small URL at the current index.
		AddPhotoToVoteRequest request = new AddPhotoToVoteRequest(voteCreatedData, uploadedPhotosBigUrls[photosAddedToVote], uploadedPhotosSmallUrls[photosAddedToVote]);
		// The request id is the photo index plus 3, so the first photo uses 3, the second 4 and
		// the third 5.
		getContentManager().execute(request, photosAddedToVote + 3, DurationInMillis.ALWAYS_EXPIRED, photosAddedToVoteListener);
	}

	private void createFacebookVote() {
		currentState = STATE_PUBLISH_VOTE_TO_FB;
		// The answer comes back as a message through IncomingHandler to dispatchMessage, not
		// through a request listener.
		CreateFbVoteRequest.createVote(new IncomingHandler(this), voteCreatedData, loggedUserData, this);

	}

	private void updateVote() {
		currentState = STATE_UPDATE_VOTE;
		UpdateVoteRequest request = new UpdateVoteRequest(this, loggedUserData, voteCreatedData, facebookFeedID);

		UpdateVoteRequestListener updateVoteRequestListener = new UpdateVoteRequestListener();
		getContentManager().execute(request, 4, DurationInMillis.ALWAYS_EXPIRED, updateVoteRequestListener);
	}

	/**
	 * Listener classes
	 */
	private class VoteCreatedListener implements RequestListener<VoteCreatedData> {
		@Override
		public void onRequestFailure(SpiceException exception) {

			handleListenerError(exception, R.string.dialog_error_connection);
		}

		@Override
		public void onRequestSuccess(VoteCreatedData fetchedResponse) {

			voteCreatedData = fetchedResponse;

			if (isLoading) {
				isLoading = false;
				manageVoteCreationFlow();
			}
		}
	}

	private class PhotosAddedToVoteListener implements RequestListener<PhotoAddToVoteResponse> {
		@Override
		public void onRequestFailure(SpiceException exception) {

			handleListenerError(exception, R.string.dialog_error_connection);
		}

		@Override
		public void onRequestSuccess(PhotoAddToVoteResponse fetchedResponse) {

			// Photos are attached one after another: each success starts the next until the count
			// equals the number of uploaded photos; for example with two photos, success one
			// starts index 1, success two moves the flow on.
			photosAddedToVote++;

			if (isLoading && (photosAddedToVote != uploadedPhotosBigUrls.length)) {
				addPhotosToVote();
			}
			else {
				isLoading = false;
				manageVoteCreationFlow();
			}
		}
	}

	private class UpdateVoteRequestListener implements RequestListener<VoteCreatedData> {
		@Override
		public void onRequestFailure(SpiceException exception) {

			handleListenerError(exception, R.string.dialog_error_connection);
		}

		@Override
		public void onRequestSuccess(VoteCreatedData fetchedResponse) {

			// With isLoading now false, manageLoadingDialog dismisses the dialog instead of
			// showing it.
			isLoading = false;
			manageLoadingDialog();
			rlEditTextContainer.setVisibility(View.INVISIBLE);
			btnCreateVote.setVisibility(View.GONE);

			// The return button gets a pressed-state background only, and now leads back to the
			// main screen with a success flag.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.btn_bottom_pressed));
			states.addState(new int[] { android.R.attr.defaultValue }, null);

			btnReturn.setBackgroundDrawable(states);
			btnReturn.setPadding(0, 5, 0, 0);

			rlDropDownContainer.setVisibility(View.GONE);

			btnReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshDatabaseAndMemory();

					Intent intent = new Intent(CreateVoteActivity.this, MainActivity.class);
					intent.putExtra("voteID", voteId);

					intent.putExtra("afterVoteCreateSuccess", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			});

			// The tracked source depends on where the photos came from: both flags give the
			// combined source, gallery only gives gallery, and every other case, including neither
			// flag, is reported as camera.
			boolean conditionCamera = UserDataStore.isPhotoFromCamera(CreateVoteActivity.this);
			boolean conditionGalery = UserDataStore.isPhotoFromGallery(CreateVoteActivity.this);

			EasyTracker easyTracker = EasyTracker.getInstance(CreateVoteActivity.this);

			if (conditionCamera && conditionGalery) {
				// track mixpanel
				MixPanelTools.trackVoteCreated(getMixpanel(), MixPanelTools.SOURCE_GALLERY_AND_CAMERA);
				easyTracker.send(MapBuilder.createEvent("Vote create", "Create vote from camera and gallery", "", null).build());
			}
			else if (!conditionCamera && conditionGalery) {
				// track mixpanel
				MixPanelTools.trackVoteCreated(getMixpanel(), MixPanelTools.SOURCE_GALLERY);
				easyTracker.send(MapBuilder.createEvent("Vote create", "Create vote from gallery", "", null).build());
			}
			else {
				// track mixpanel
				MixPanelTools.trackVoteCreated(getMixpanel(), MixPanelTools.SOURCE_CAMERA);
				easyTracker.send(MapBuilder.createEvent("Vote create", "Create vote from camera", "", null).build());
			}

			// Local photos and stored drafts are cleared once the vote is published, before the
			// invite dialog or the return.
			refreshDatabaseAndMemory();

			// sprawdzamy czy ktos jest zalogowany do fb, jesli jest wysylamy zaproszenia
			// na koniec zaproszen przechodzimy do CreateVoteFragment
			if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
				createInviteFriendsDialog();
			}
			else {
				goToCreateVoteFragment(true, null);
			}

		}
	}

	/**
	 * Opens the Facebook app-request dialog; every outcome ends in goToCreateVoteFragment with
	 * success true, with a list of invited names only when picked ids match friends.
	 */
	private void createInviteFriendsDialog() {

		Bundle params = new Bundle();
		params.putString("message", getString(R.string.details_invite_message));
		params.putString("title", getString(R.string.details_invite_message));
		final WebDialog.Builder builder = new WebDialog.Builder(this, Session.getActiveSession(), "apprequests", params);

		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					if (values != null) {
						final ArrayList<String> friendsIds = new ArrayList<String>();
						int i = 0;
						String id;
						// Reads "to[0]", "to[1]" and so on until a key is missing; the missing key
						// ends the loop, and blank ids are skipped.
						do {
							id = values.getString("to[" + i + "]");
							if (!TextUtils.isEmpty(id)) {
								friendsIds.add(id);
							}
							i++;
						} while (id != null);

						final ArrayList<String> pickedFriendsIds = new ArrayList<String>();
						pickedFriendsIds.addAll(friendsIds);

						Request.executeMyFriendsRequestAsync(Session.getActiveSession(), new Request.GraphUserListCallback() {
							@Override
							public void onCompleted(List<GraphUser> users, Response response) {

								if (users == null || users.isEmpty() || pickedFriendsIds.isEmpty()) {
									goToCreateVoteFragment(true, null);
									return;
								}

								String dialogContent = getString(R.string.toast_invited_friends);

								// Names of matching friends are appended with a trailing comma; at
								// the last pair of indexes the final character is cut and a full
								// stop added, and only then does the screen change, so navigation
								// happens once.
								for (int i = 0; i < users.size(); i++) {
									for (int j = 0; j < pickedFriendsIds.size(); j++) {
										if (users.get(i).getId().equals(pickedFriendsIds.get(j))) {
											dialogContent += " " + users.get(i).getName() + ",";
										}

										if ((i == users.size() - 1) && (j == pickedFriendsIds.size() - 1)) {
											dialogContent = dialogContent.substring(0, dialogContent.length() - 1);
											dialogContent += ".";
											goToCreateVoteFragment(true, dialogContent);

										}

									}
								}
							}
						});

					}
					else {
						goToCreateVoteFragment(true, null);
					}
				}
				else {
					goToCreateVoteFragment(true, null);
				}

			}
		});

		WebDialog webDialog = builder.build();
		webDialog.show();
	}

	/**
	 * Holds the activity weakly so a pending message does not keep a closed activity alive; if it
	 * has been collected the message is dropped.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<CreateVoteActivity> activity;

		public IncomingHandler(CreateVoteActivity activity) {
			this.activity = new WeakReference<CreateVoteActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			CreateVoteActivity target = activity.get();

			if (target != null) {
				target.dispatchMessage(msg);
			}
		}
	}

	/**
	 * On an error the Facebook post is retried until the counter reaches 3; the next error
	 * dismisses the dialog, shows a toast, zeroes the counter and resets the flow. A created post
	 * stores its id for the final update step.
	 */
	public void dispatchMessage(Message msg) {
		if (msg.what == CreateFbVoteRequest.MSG_ERROR) {

			if (fbCreateVoteErrorCounter < 3) {
				fbCreateVoteErrorCounter++;
				createFacebookVote();
			}
			else {
				if (loadingDialog != null && loadingDialog.isVisible()) {
					loadingDialog.dismiss();
				}
				AppTools.showShortToast(CreateVoteActivity.this, R.string.dialog_error_connection);
				fbCreateVoteErrorCounter = 0;
				resetStateAndLoadingStatus();
			}

		}
		else if (msg.what == CreateFbVoteRequest.MSG_VOTE_CREATED) {
			facebookFeedID = msg.getData().getString("postId");

			if (isLoading) {
				isLoading = false;
				manageVoteCreationFlow();
			}
		}
	}

	/**
	 * Error handling
	 */

	// TODO - dodac przekazywanie komunikatu przy errorze

	private void handleListenerError(SpiceException exception, int messageResId) {

		// Only a cause whose text contains "500" produces a toast; other failures just close the
		// dialog and reset silently.
		if (loadingDialog != null && loadingDialog.isVisible()) {
			loadingDialog.dismiss();
		}

		if (exception != null) {

			if (exception.getCause() != null && exception.getCause().toString().contains("500")) {
				AppTools.showShortToast(CreateVoteActivity.this, messageResId);
			}
		}

		resetStateAndLoadingStatus();
	}

	/**
	 * Returns to idle so the next publish tap runs the whole chain again from the sign-in step.
	 */
	private void resetStateAndLoadingStatus() {

		isLoading = false;
		currentState = STATE_IDLE;
		isPublishButtonPressed = false;
	}

	/**
	 * Other cleanUp Methods
	 */

	private void refreshDatabaseAndMemory() {

		// delete photos from memory
		if (vote.getPhotoList().size() >= 1) {
			if (vote.getPhotoList().get(0).getUri().contains("file") && vote.getPhotoList().get(0).getFromCamera()) {
				File file = new File(vote.getPhotoList().get(0).getUri().substring(7));
				file.delete();
			}
			else if (vote.getPhotoList().get(0).getUri().contains("content") && vote.getPhotoList().get(0).getFromCamera()) {
				getContentResolver().delete(Uri.parse(vote.getPhotoList().get(0).getUri()), null, null);
			}

		}

		if (vote.getPhotoList().size() >= 2) {
			if (vote.getPhotoList().get(1).getUri().contains("file") && vote.getPhotoList().get(1).getFromCamera()) {
				File file = new File(vote.getPhotoList().get(1).getUri().substring(7));
				file.delete();
			}
			else if (vote.getPhotoList().get(1).getUri().contains("content") && vote.getPhotoList().get(1).getFromCamera()) {
				getContentResolver().delete(Uri.parse(vote.getPhotoList().get(1).getUri()), null, null);
			}

		}

		if (vote.getPhotoList().size() >= 3) {
			if (vote.getPhotoList().get(2).getUri().contains("file") && vote.getPhotoList().get(2).getFromCamera()) {
				File file = new File(vote.getPhotoList().get(2).getUri().substring(7));
				file.delete();
			}
			else if (vote.getPhotoList().get(2).getUri().contains("content") && vote.getPhotoList().get(2).getFromCamera()) {
				getContentResolver().delete(Uri.parse(vote.getPhotoList().get(2).getUri()), null, null);
			}

		}

		// delete contents of folder with photos from kamera
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				MainActivity.PHOTOS_FOLDER);

		// Empties the app's camera folder under the public pictures directory, then wipes every
		// stored vote and photo.
		if (mediaStorageDir.exists()) {
			String[] children = mediaStorageDir.list();
			for (int i = 0; i < children.length; i++) {
				new File(mediaStorageDir, children[i]).delete();
			}
		}

		// delete all from database
		VotingRepository.clearVoting(this);
		PhotoRepository.clearPhotos(this);

	}

	/**
	 * Image loader to create thumbnails
	 */

	private class ImageLoadingListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			// Fits the thumbnail to the container height less 28 pixels of padding; for example a
			// 228-pixel container and a 1500 by 1000 image give scale 0.2 and a width of 300 plus
			// 28, so 328.
			float horizontalScrollViewHeight = hsvPhotoContainer.getHeight();
			float horizontalScrollViewHeightWithoutPadding = horizontalScrollViewHeight - 28;
			float loadedImageHeight = loadedImage.getHeight();
			float scale = horizontalScrollViewHeightWithoutPadding / loadedImageHeight;
			float thumbBitmapWidth = loadedImage.getWidth() * scale + 28;
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams((int) thumbBitmapWidth, (int) horizontalScrollViewHeight);
			view.setLayoutParams(parms);
			hsvPhotoContainer.setHorizontalScrollBarEnabled(false);

			// Saves the decoded bitmap as a new MediaStore image; its file path becomes the upload
			// source and its content URI is kept for later deletion, both keyed by the slot tag.
			String tempPhotoUri = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage, "top-tof-temp", null);

			String filePath = convertMediaUriToPath(Uri.parse(tempPhotoUri));
			photoUrlsToUpload.put((Integer) view.getTag(R.id.tag_photo_id), filePath);
			photoUrlsToDelete.put((Integer) view.getTag(R.id.tag_photo_id), tempPhotoUri);

		}

	}

	/**
	 * The dialog cannot be cancelled by the user while a step runs; whichever way it goes, the
	 * publish guard is cleared.
	 */
	public void manageLoadingDialog() {
		if (isLoading) {
			loadingDialog.setCancelable(false);
			loadingDialog.show(getSupportFragmentManager(), "loadingDialog");
		}
		else {
			loadingDialog.dismiss();
		}
		isPublishButtonPressed = false;
	}

	@Override
	public void onBackPressed() {

		// An open suggestion list takes the back press and is closed; otherwise the user must
		// confirm discarding the draft.
		if (isDropDownVisible) {
			handleDropDownOptions();
		}
		else {
			deleteVoteCreateDialog.setOnOkClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshDatabaseAndMemory();

					// Also removes the temporary MediaStore copies made for upload, which
					// refreshDatabaseAndMemory does not touch.
					for (int i = 1; i <= 3; i++) {
						if (photoUrlsToDelete.get(i) != null) {
							getContentResolver().delete(Uri.parse(photoUrlsToDelete.get(i)), null, null);
						}
					}

					goToCreateVoteFragment(false, null);
					deleteVoteCreateDialog.dismiss();
				}
			});

			deleteVoteCreateDialog.show(getSupportFragmentManager(), "DeleteCreateVoteDialog");

		}
	}

	/**
	 * Looks up the file path in the DATA column of the first row the query returns for the given
	 * content URI.
	 */
	protected String convertMediaUriToPath(Uri uri) {

		String [] proj={MediaStore.Images.Media.DATA};
		Cursor cursor = this.getContentResolver().query(uri, proj,  null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

}
