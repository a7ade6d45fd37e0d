/*
 * Shows an error screen whose refresh button asks the host MainActivity to rebuild the screen that
 * failed. The fragment holds a MainActivity reference from onAttach to onDetach. onViewCreated
 * wires the button and then records a screen view with Mixpanel and Google Analytics, and both
 * steps rely on that reference. When the button is clicked, the activity's current state picks
 * which setup method to call, and the state is set to STATE_ERROR just before that call.
 */
package pl.melvodex.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

import pl.melvodex.android.R;
import pl.melvodex.android.ui.activity.MainActivity;
import pl.melvodex.android.ui.activity.base.RoboSherlockFragment;
import pl.melvodex.android.ui.utils.MixPanelTools;

import roboguice.inject.InjectView;

public class ErrorFragment extends RoboSherlockFragment {
    /**
     * The Constant TAG.
     */
    public static final String TAG = "Error_Fragment";

    /**
     * The activity.
     */
    private MainActivity mainActivity;

    /**
     * The ib refresh.
     */

    @InjectView(R.id.ibRefresh)
    private ImageButton ibRefresh;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The container is not passed as the parent, so the inflated view is not attached here and
        // layout attributes that need a parent are not applied.
        return inflater.inflate(R.layout.fragment_error, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupButtons();

        // mainActivity was set in onAttach, which runs before onViewCreated, so it is non-null
        // here.
        MixPanelTools.trackOpenWindow(mainActivity.getMixpanel(), "error window.");
        Tracker tracker = GoogleAnalytics.getInstance(mainActivity).getTracker(getString(R.string.ga_trackingId));

        Map<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put(Fields.HIT_TYPE, "appview");
        hitParameters.put(Fields.SCREEN_NAME, "Error window");

        tracker.send(hitParameters);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Setup buttons.
     */
    private void setupButtons() {
        ibRefresh.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // reload the screen that failed, passing through the error state
                if (mainActivity.getCurrentState() == MainActivity.STATE_COMMENT_OTHERS_FRAGMENT) {
                    mainActivity.setCurrentState(MainActivity.STATE_ERROR);
                    mainActivity.setupCommentOthersFragment();
                }

                // This check is a separate if, so it reads the state again after the first branch
                // has run and sees whatever setupCommentOthersFragment left as the current state.
                if (mainActivity.getCurrentState() == MainActivity.STATE_MY_VOTINGS_FRAGMENT) {
                    mainActivity.setCurrentState(MainActivity.STATE_ERROR);
                    mainActivity.setupMyVotingsFragment();
                }
            }
        });
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        // The reference is cleared so the fragment no longer points at the activity once detached.
        mainActivity = null;
        super.onDetach();
    }
}
