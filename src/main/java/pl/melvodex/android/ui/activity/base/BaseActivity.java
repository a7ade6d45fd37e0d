/*
 * Shared base for the app's activities that ties Mixpanel, RoboSpice and Google Analytics to the
 * activity lifecycle. onCreate opens a Mixpanel instance, identifies the person by the device's
 * ANDROID_ID and copies whatever profile data is present into the Mixpanel people profile: the
 * stored user with id 1, an account email, a saved gender and a login timestamp. It then records
 * the screen opening. onStart starts the SpiceManager and sends a Google Analytics app view,
 * onStop stops both, and onDestroy flushes queued Mixpanel data. Subclasses reach the request
 * manager and Mixpanel through the two getters.
 */
package pl.melvodex.android.ui.activity.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.SpiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.R;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.service.MelvoDexSpiceService;
import pl.melvodex.android.ui.utils.MixPanelTools;
import pl.melvodex.android.ui.utils.UserDataStore;

public class BaseActivity extends RoboSherlockFragmentActivity{
	
	/**
	 * One SpiceManager per activity, bound to MelvoDexSpiceService; it is started in onStart and
	 * asked to stop in onStop, so requests run through it belong to the time this activity is
	 * started.
	 */
	private SpiceManager contentManager = new SpiceManager(MelvoDexSpiceService.class);
	
	private MixpanelAPI mixpanel;
	private String userId;
	private String userFbId;
	private String userName;
	private String cityName;
	/**
	 * Static, so one looked-up email is shared by every activity instance in the process, and the
	 * AccountManager lookup in onCreate runs only while it is still null or empty.
	 */
	private static String userEmail;
	private String userGender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//creates mixpanel instance
		mixpanel = MixpanelAPI.getInstance(this, AppConfig.MIXPANEL_TOKEN);
		
		//shares user persistent user id
		userId =  Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The ANDROID_ID becomes the people-profile identity, and each set call below attaches a
		// property to that profile.
		mixpanel.getPeople().identify(userId);
		
		//shares user's FB id if available
		if (UserRepository.getUserForId(this, 1)!=null)
			if(!UserRepository.getUserForId(this, 1).getFacebook_id().equals("")){
				// Each block reads the stored user with id 1 again. A property is sent only when
				// that user exists and the value is not empty; otherwise the profile property is
				// left untouched.
				userFbId = UserRepository.getUserForId(this, 1).getFacebook_id();
				mixpanel.getPeople().set("$facebook_id", userFbId);
			}
		
		//shares user name if available	
		if (UserRepository.getUserForId(this, 1)!=null)
			if(!UserRepository.getUserForId(this, 1).getName().equals("")){
				userName = UserRepository.getUserForId(this, 1).getName();
				mixpanel.getPeople().set("$name", userName);
			}
		
		//shares user's city if available
		if (UserRepository.getUserForId(this, 1)!=null)
			if(!UserRepository.getUserForId(this, 1).getCity().equals("")){
				cityName = UserRepository.getUserForId(this, 1).getCity();
				mixpanel.getPeople().set("$city_name", cityName);
			}
		
		//shares user's email if available
		if(userEmail==null || userEmail.equals("")){
			// The fetcher returns the first Google account name or null, and only a result
			// containing '@' is sent. A null result leaves userEmail null, so the lookup is tried
			// again on the next onCreate.
			UserEmailFetcher emailFetcher = new UserEmailFetcher();
			userEmail = emailFetcher.getEmail(this);
			if (userEmail != null && userEmail.contains("@"))
				mixpanel.getPeople().set("$email", userEmail);
		}
		
		//shares user's gender if available
		if(UserDataStore.getUserGender(this)!=null && !UserDataStore.getUserGender(this).equals("")){
			userGender = UserDataStore.getUserGender(this);
			mixpanel.getPeople().set("$gender", userGender);
		}
		
		//shares user's last login timestamp 
		mixpanel.getPeople().set("$last_login", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date()));
		
		//track opened view
		MixPanelTools.trackOpenWindow(mixpanel, this.getClass().getSimpleName());
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		contentManager.start(this);
		EasyTracker.getInstance(this).activityStart(this);
		// Besides EasyTracker's automatic activity tracking, a tracker for the id in
		// R.string.ga_trackingId sends one explicit hit on each onStart.
		Tracker gaTracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		// Hit type appview, with the screen name set to the subclass's simple
		// name, so each activity reports as its own screen.
		hitParameters.put(Fields.HIT_TYPE, "appview");
		hitParameters.put(Fields.SCREEN_NAME, this.getClass().getSimpleName());
		gaTracker.send(hitParameters);
	}

	@Override
	protected void onStop() {
		// shouldStop asks the manager to stop without blocking; the next onStart starts it again.
		contentManager.shouldStop();
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Sends any Mixpanel events and profile updates still queued, including those set in
		// onCreate, before the activity goes away.
		mixpanel.flush();
		super.onDestroy();
	}
	
	/**
	 * Finds the device's Google account name to use as the user's email.
	 */
	public class UserEmailFetcher {
	    String getEmail(Context context) {
	        AccountManager accountManager = AccountManager.get(context); 
	        Account account = getAccount(accountManager);

	        if (account == null) {
	          return null;
	        } else {
	          return account.name;
	        }
	      }

	      private Account getAccount(AccountManager accountManager) {
	        // Only accounts of type com.google count. When there are several, the first one
	        // returned wins; with none the result is null.
	        Account[] accounts = accountManager.getAccountsByType("com.google");
	        Account account;
	        if (accounts.length > 0) {
	          account = accounts[0];
	        } else {
	          account = null;
	        }
	        return account;
	      }
	}
	
	/**
	 * Subclasses run their network requests through this manager, as BaseLoginActivity does for
	 * the login call.
	 */
	public SpiceManager getContentManager(){
		return contentManager;
	}
	
	/**
	 * Null until onCreate has run, because the instance is created there.
	 */
	public MixpanelAPI getMixpanel(){
		return mixpanel;
	}
}
