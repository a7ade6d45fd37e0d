/*
 * Builds a new vote from this screen. The user may type or pick a title, and taking or choosing a
 * photo first stores a Vote in the database, then opens the camera or gallery activity with that
 * vote's id. The title field and a suggestion list backed by DropDownAdapter share the flags
 * shouldShowTitles and isDropDownVisible. The set-title button turns suggestions on and typing
 * filters them, while tapping the field or picking an item turns them off. voteId survives
 * recreation through the instance state and is reported, along with screen views, to Mixpanel and
 * Google Analytics.
 */
package pl.melvodex.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.model.database.Vote;
import pl.melvodex.android.backend.data.repository.VotingRepository;
import pl.melvodex.android.ui.activity.CameraActivity;
import pl.melvodex.android.ui.activity.GalleryActivity;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.base.RoboSherlockFragment;
import pl.melvodex.android.ui.adapter.DropDownAdapter;
import pl.melvodex.android.ui.utils.MixPanelTools;

import roboguice.inject.InjectView;

public class MainScreenFragment extends RoboSherlockFragment {

    public static final String TAG = "Main_Fragment";

    /**
     * Id returned by VotingRepository.insertOrUpdate, or restored from saved state; it stays 0
     * (the long default) until one of those happens.
     */
    private long voteId;

    private DropDownAdapter dropDownAdapter;

    private MainActivity mainActivity;

    @InjectView(R.id.btnTakePhoto)
    private ImageButton btnTakePhoto;

    @InjectView(R.id.btnSetTitle)
    private ImageButton btnSetTitle;

    @InjectView(R.id.btnChoosePhoto)
    private ImageButton btnChoosePhoto;

    @InjectView(R.id.etFacebookTitles)
    private EditText etFacebookTitles;

    @InjectView(R.id.lvDropDownList)
    private ListView lvDropDownList;

    @InjectView(R.id.rlDropDownContainer)
    private RelativeLayout rlDropDownContainer;

    private boolean isDropDownVisible;
    /**
     * Stays false until the set-title button is pressed. While it is false, typing does not filter
     * and handleDropDownOptions always hides the list.
     */
    private boolean shouldShowTitles = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        retriveData(savedInstanceState);

    }

    private void retriveData(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current value is passed as the default, so a bundle without the key leaves
            // voteId unchanged.
            voteId = savedInstanceState.getLong("voteId", voteId);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_screen, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupDropDownList creates dropDownAdapter. The listeners registered before it only read
        // the adapter later, on user events, so this order is safe at startup.
        setupButtons();
        setupEditTextView();
        setupDropDownList();

        // Hides the list even if filterResults(true) in setupDropDownList just showed it, so the
        // screen always opens with the list hidden.
        rlDropDownContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MixPanelTools.trackOpenWindow(mainActivity.getMixpanel(), "create vote window.");
        Tracker tracker = GoogleAnalytics.getInstance(mainActivity).getTracker(getString(R.string.ga_trackingId));

        Map<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put(Fields.HIT_TYPE, "appview");
        hitParameters.put(Fields.SCREEN_NAME, "Create vote window");

        tracker.send(hitParameters);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hiding the list and clearing the flag together keeps them in agreement after a resume;
        // shouldShowTitles is not reset here.
        rlDropDownContainer.setVisibility(View.GONE);
        isDropDownVisible = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saved under "voteId", while the intents below use the key "voteID".
        outState.putLong("voteId", voteId);
        super.onSaveInstanceState(outState);
    }

    private void setupButtons() {
        btnTakePhoto.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Saving first ensures goToCamera puts the id of the vote just stored into the
                // intent. A fresh Vote object is built on every press.
                saveVotingInDatabase();
                goToCamera();
            }

        });

        btnChoosePhoto.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                saveVotingInDatabase();
                goToGallery();
            }

        });
        btnSetTitle.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The list is cleared and hidden by filterResults(false), and clearing the text
                // re-runs the filter through onTextChanged. handleDropDownOptions then toggles:
                // the first press shows the list if the adapter has items, and a second press
                // hides it.
                shouldShowTitles = true;
                filterResults(false);
                etFacebookTitles.setText("");
                handleDropDownOptions();
            }
        });
    }

    private void setupEditTextView() {
        // Moves the cursor to the end of any existing text.
        etFacebookTitles.setSelection(etFacebookTitles.getText().length());
        etFacebookTitles.setTextColor(getResources().getColor(R.color.gray555555));
        etFacebookTitles.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {

            }

            public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {

            }

            public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
                // Filters only while suggestions are on, then moves the cursor back to the end of
                // the text.
                if (shouldShowTitles) {
                    filterResults(true);
                    etFacebookTitles.setSelection(etFacebookTitles.getText().length());
                }
            }
        });
        etFacebookTitles.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tapping the field turns suggestions off, so later typing no longer filters; a
                // list already on screen stays visible.
                shouldShowTitles = false;
            }
        });
    }

    /**
     * An empty filter or an empty adapter hides the list. Otherwise the list is shown. The count
     * is read after setFilterString, so it reflects this filter. Passing false always applies ""
     * and hides the list.
     */
    private void filterResults(final boolean shouldBeFiltered) {
        // With shouldBeFiltered false the field text is ignored. For example, after "ab" is typed,
        // false still applies "" and the list is hidden.
        String filterString = "";
        if (shouldBeFiltered) {
            filterString = etFacebookTitles.getText().toString();
        }

        dropDownAdapter.setFilterString(filterString);

        // filterString is never null here. For example, "ab" with two matches shows the list,
        // while "ab" with no matches, or "", hides it.
        if ((filterString == null) || (filterString.length() <= 0)
            || (dropDownAdapter.getCount() == 0)) {
            rlDropDownContainer.setVisibility(View.GONE);
        } else {
            rlDropDownContainer.setVisibility(View.VISIBLE);
        }
    }

    public void handleDropDownOptions() {
        // This acts as a toggle. For example, when the list is marked hidden, the adapter has 3
        // items and titles are on, the list is shown; any other combination hides it and clears
        // the flag.
        if (!isDropDownVisible && (dropDownAdapter.getCount() != 0) && shouldShowTitles) {
            rlDropDownContainer.setVisibility(View.VISIBLE);
            isDropDownVisible = true;
        } else {
            rlDropDownContainer.setVisibility(View.GONE);
            isDropDownVisible = false;
        }
    }

    private void saveVotingInDatabase() {
        Vote voting = new Vote();

        // An empty title leaves the description unset instead of storing "".
        if ((etFacebookTitles.getText().toString() != null)
            && !etFacebookTitles.getText().toString().equals("")) {
            voting.setDescription(etFacebookTitles.getText().toString());
        }

        // The returned id is kept for the camera and gallery intents and for saved state.
        voteId = VotingRepository.insertOrUpdate(getActivity(), voting);
    }

    private void goToCamera() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        // The receiving activities read the id under the key "voteID".
        intent.putExtra("voteID", voteId);
        startActivity(intent);
    }

    private void goToGallery() {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("voteID", voteId);
        startActivity(intent);
    }

    private void setupDropDownList() {
        dropDownAdapter = new DropDownAdapter(getActivity());
        lvDropDownList.setAdapter(dropDownAdapter);
        // Runs an initial filter with the current field text before any user input.
        filterResults(true);
        lvDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // The flag is cleared before setText, so the resulting onTextChanged does not
                // refilter, and handleDropDownOptions then hides the list.
                shouldShowTitles = false;
                etFacebookTitles.setText(dropDownAdapter.getItem(position));
                handleDropDownOptions();
            }
        });
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        mainActivity = null;
        super.onDetach();
    }

    /**
     * Reflects the last handleDropDownOptions call, or false after onResume. filterResults
     * changes visibility without updating it.
     */
    public boolean isDropDownVisible() {
        return isDropDownVisible;
    }

}
