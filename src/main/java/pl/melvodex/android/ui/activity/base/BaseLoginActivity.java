/*
 * Adds Facebook login on top of BaseActivity and passes the result on to the app's own API.
 * loginToFacebook opens or reopens the active Facebook session. When statusCallback sees it open,
 * a Graph "me" request fetches the profile and fillUserDataBase stores it as the local user with
 * id 1. loginUserToApi then builds a JSON wrapper from that stored row plus the session token and
 * runs LoginUserRequest through the inherited SpiceManager. The outcome reaches subclasses through
 * onUserLogin or onLoginError, and on success the API user id is saved.
 */
package pl.melvodex.android.ui.activity.base;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.database.User;
import pl.melvodex.android.backend.data.model.facebook.UserFB;
import pl.melvodex.android.backend.data.model.facebook.UserWrapper;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.request.LoginUserRequest;
import pl.melvodex.android.ui.utils.UserDataStore;

public class BaseLoginActivity extends BaseActivity{
	/**
	 * Built in onCreate with statusCallback and given each lifecycle event, so session changes
	 * reach the callback while this activity lives.
	 */
	private UiLifecycleHelper fbUiLifecycleHelper;
	
	private UserFB userFB_JSON;
	private UserWrapper userWrapperJSON;
	
	/**
	 * Runs on every session state change; only an opened session starts the profile fetch, so
	 * closing or failed states do nothing here.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {	
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if(session.isOpened()){
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A null user stops the flow, so neither the database nor the API login is
						// touched.
						if (user != null){
							fillUserDataBase(user);
							loginUserToApi();
						}				
						}
				});
			}
		}
	};
	
	private void fillUserDataBase(GraphUser user){
		User userDB = new User();
		// Always id 1: a single local user row, read back by that id in BaseActivity and
		// createUserJSON, is overwritten on each login.
		userDB.setId(1L);
		if (user != null && user.getLocation() != null
				&& user.getLocation().getProperty("name") != null && !user.getLocation().getProperty("name").equals(""))
			userDB.setCity(user.getLocation().getProperty("name").toString());
		else userDB.setCity("---");
		// A missing or empty city or email is replaced by a fixed fallback string, so the stored
		// row always has a non-empty value for both.
		if (user.getProperty("email") != null && !user.getProperty("email").toString().equals(""))
			userDB.setEmail(user.getProperty("email").toString());
		else userDB.setEmail("aaa@bbb.ccc");
		// Gender is not part of the User row; it goes to UserDataStore, where BaseActivity later
		// reads it for the analytics profile.
		if (user != null)
			if (user.getProperty("gender") != null && !user.getProperty("gender").toString().equals("")){
				UserDataStore.setUserGender(this, user.getProperty("gender").toString());			
		}
		userDB.setFacebook_id(user.getId());
		userDB.setName(user.getName());
		// Row 1 written here is what createUserJSON reads right afterwards in loginUserToApi.
		UserRepository.insertOrUpdate(this, userDB);
		
	}
	
	/**
	 * Builds the login payload from stored row 1 rather than from the Graph user, so
	 * fillUserDataBase must have run first. The access token comes from the active session, which
	 * must be set.
	 */
	private void createUserJSON(){
		userWrapperJSON = new UserWrapper();
		userFB_JSON = new UserFB();
		
		userWrapperJSON.setTokenAPI(AppConfig.API_TOKEN);
		
		userFB_JSON.setUserName(UserRepository.getUserForId(this, 1).getName());
		userFB_JSON.setUserCity(UserRepository.getUserForId(this, 1).getCity());
		userFB_JSON.setUserEmail(UserRepository.getUserForId(this, 1).getEmail());
		userFB_JSON.setUserFBId(UserRepository.getUserForId(this, 1).getFacebook_id());
		userFB_JSON.setUserTokenFB(Session.getActiveSession().getAccessToken());
		
		userWrapperJSON.setUserFB(userFB_JSON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Passing the saved state lets the helper restore the Facebook session along with the
		// activity.
		fbUiLifecycleHelper = new UiLifecycleHelper(this, statusCallback);
		fbUiLifecycleHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();	
		fbUiLifecycleHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();	
		fbUiLifecycleHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		fbUiLifecycleHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login screen's result to the active session, which finishes opening
		// it and so reaches statusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		
	}
	
	/**
	 * A missing or closed session is replaced by a fresh one made active. An opened or closed
	 * session is reopened through openActiveSession with statusCallback, allowing login UI.
	 * Otherwise the session is new, and openForRead asks for the read permissions in AppConfig.
	 */
	public void loginToFacebook(){
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session(this);
	        Session.setActiveSession(session);
		}
		if (session.isOpened() || session.isClosed()){
			Session.openActiveSession(this, true, statusCallback);
		}
		else
		session.openForRead(new Session.OpenRequest(this).setPermissions(AppConfig.FACEBOOK_READ_PERMISSIONS));
		}
	
	public void loginUserToApi()
	{	
		createUserJSON();
		LoginUserRequest request = new LoginUserRequest(userWrapperJSON);
		UserLoginToApiListener userLoginToApiListener = new UserLoginToApiListener();
		// The cache key is the hash of the Facebook id. ALWAYS_EXPIRED makes each call go to the
		// network instead of reusing a cached result.
		getContentManager().execute(request, userFB_JSON.getUserFBId().hashCode(), DurationInMillis.ALWAYS_EXPIRED, userLoginToApiListener);
	}
	
	/**
	 * Empty hooks for subclasses; onUserLogin runs before the API user id is stored.
	 */
	public void onUserLogin(LoggedUserData loggedUserData){};
	
	public void onLoginError(SpiceException exception){};
	
	private class UserLoginToApiListener implements RequestListener<LoggedUserData>{
		@Override
		public void onRequestFailure(SpiceException exception) {
			onLoginError(exception);
		}

		@Override
		public void onRequestSuccess(LoggedUserData loggedUserData) {
			onUserLogin(loggedUserData);
			// Stored after the hook, so a subclass reading UserDataStore inside onUserLogin still
			// sees the previous id.
			UserDataStore.setUserApiId(BaseLoginActivity.this, loggedUserData.getLoggedUserID());
		}
	};
}
