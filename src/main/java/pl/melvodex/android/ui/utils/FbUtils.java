/*
 * Converts between three fixed privacy JSON strings and their int codes, and builds a custom
 * privacy string from an id list. It also checks whether the active Facebook session holds the
 * publish permissions listed in AppConfig, and asks for them when they are missing. Both
 * conversion methods compare against the same constants, so each int and JSON pair must be kept in
 * step.
 */
package pl.melvodex.android.ui.utils;

import android.app.Activity;

import com.facebook.Session;

import java.util.List;

import pl.melvodex.android.AppConfig;

public class FbUtils {

  public static final String PRIVACY_PUBLIC_JSON = "{\"value\":\"EVERYONE\"}";
  public static final String PRIVACY_FRIENDS_JSON = "{\"value\":\"ALL_FRIENDS\"}";
  public static final String PRIVACY_PRIVATE_JSON = "{\"value\":\"SELF\"}";
  private static final String PRIVACY_CUSTOM_JSON = "{'value':'CUSTOM', 'allow' : '%s' }";

  public static final int PRIVACY_PUBLIC = 0;
  public static final int PRIVACY_FRIENDS = 1;
  public static final int PRIVACY_PRIVATE = 2;
  public static final int PRIVACY_CUSTOM = 3;

  /**
   * Compares by exact string equality, so any other spacing or key order gives -1, and so does the
   * custom form; a null argument throws NullPointerException.
   */
  public static int getPrivacyFromString(String privacyJson) {
    if (privacyJson.equals(PRIVACY_PUBLIC_JSON)) {
      return PRIVACY_PUBLIC;
    } else if (privacyJson.equals(PRIVACY_FRIENDS_JSON)) {
      return PRIVACY_FRIENDS;
    } else if (privacyJson.equals(PRIVACY_PRIVATE_JSON)) {
      return PRIVACY_PRIVATE;
    } else {
      return -1;
    }
  }

  /**
   * Reverses getPrivacyFromString for codes 0 to 2. PRIVACY_CUSTOM and any other code give null,
   * because a custom string needs the ids that getJsonCustomPrivacy takes.
   */
  public static String getJsonPrivacyFromInt(int privacy) {
    if (privacy == PRIVACY_PUBLIC) {
      return PRIVACY_PUBLIC_JSON;
    } else if (privacy == PRIVACY_FRIENDS) {
      return PRIVACY_FRIENDS_JSON;
    } else if (privacy == PRIVACY_PRIVATE) {
      return PRIVACY_PRIVATE_JSON;
    } else {
      return null;
  }
  }

  /**
   * Puts the list into the allow field unchanged, for example "1,2" gives {'value':'CUSTOM',
   * 'allow' : '1,2' }.
   */
  public static String getJsonCustomPrivacy(String allowedIdsList) {
    String formattedJson = String.format(PRIVACY_CUSTOM_JSON, allowedIdsList);
    return formattedJson;
  }

  /**
   * Returns true only if an open session already has the publish permissions and no
   * reauthorization is forced; otherwise requests the publish permissions (when a session is open).
   */
  public static boolean checkAndReauthorizePublishPermissions(Activity activity, boolean forceReauthorization) {
    boolean isAuthorized = false;
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      List<String> grantedPermissions = session.getPermissions();
      if (grantedPermissions.containsAll(AppConfig.FACEBOOK_PUBLISH_PERMISSIONS) && !forceReauthorization) {
        isAuthorized = true;
      } else {
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, AppConfig.FACEBOOK_PUBLISH_PERMISSIONS);

        // isAuthorized stays false on this branch, so the caller gets false even though a
        // permission request has just been started.
        session.requestNewPublishPermissions(newPermissionsRequest);
      }
    }
    return isAuthorized;
  }
}
