/*
 * Shows a Facebook login button that hands the actual login to the host BaseLoginActivity and
 * replaces the button with a progress bar while login runs. The activity reference is kept from
 * onAttach to onDetach. onActivityCreated uses it to record a screen view with Mixpanel and Google
 * Analytics. On each click, a session status callback is attached to the button before
 * loginToFacebook is called, so a session that ends up closed brings the button back and hides the
 * progress bar.
 */
package pl.melvodex.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

import pl.melvodex.android.R;
import pl.melvodex.android.ui.activity.base.BaseLoginActivity;
import pl.melvodex.android.ui.activity.base.RoboSherlockFragment;
import pl.melvodex.android.ui.utils.MixPanelTools;

import roboguice.inject.InjectView;

public class LoginFragment extends RoboSherlockFragment {

    public static final String TAG = "Login_Fragment";
    private BaseLoginActivity activity;

    @InjectView(R.id.btnLoginToFacebook)
    private LoginButton btnLoginToFacebook;

    @InjectView(R.id.pgLoginFragment)
    private ProgressBar pgLoginFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The container is not passed as the parent, so the view is not attached here and
        // parent-dependent layout attributes are not applied.
        return inflater.inflate(R.layout.fragment_login, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity was set in onAttach, which runs before onActivityCreated, so the cast reference
        // is available here.
        MixPanelTools.trackOpenWindow(activity.getMixpanel(), "login to facebook window.");
        Tracker tracker = GoogleAnalytics.getInstance(activity).getTracker(getString(R.string.ga_trackingId));

        Map<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put(Fields.HIT_TYPE, "appview");
        hitParameters.put(Fields.SCREEN_NAME, "Login to facebook window");

        tracker.send(hitParameters);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnLoginToFacebook.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The button is hidden before the login starts, so it cannot be tapped again while
                // the progress bar shows.
                btnLoginToFacebook.setVisibility(View.GONE);
                pgLoginFragment.setVisibility(View.VISIBLE);

                // The callback is attached on every click before the login call, so it is already
                // in place when the session changes state.
                btnLoginToFacebook.setSessionStatusCallback(new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(final Session session, final SessionState state, final Exception exception) {
                        // Only a closed session restores the button; for any other state the
                        // progress bar stays visible.
                        if (session.isClosed()) {
                            btnLoginToFacebook.setVisibility(View.VISIBLE);
                            pgLoginFragment.setVisibility(View.GONE);
                        }
                    }
                });

                // The login itself is run by the host activity, not by this fragment.
                activity.loginToFacebook();
            }
        });
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity is not a BaseLoginActivity.
        this.activity = (BaseLoginActivity) activity;
    }

    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }
}
