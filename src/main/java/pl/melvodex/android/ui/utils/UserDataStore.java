/*
 * Stores small per-user flags and counters in one private SharedPreferences file named by KEY,
 * which each method opens again. Every setter writes through commit, so the value is on disk when
 * the call returns. Every getter supplies a default for a key that was never written. Vote state
 * is kept per item under a key built from ALREADY_VOTED_IDS and the item id, so each id is stored
 * apart from the others.
 */
package pl.melvodex.android.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataStore {

  /**
   * Changing this name points every method at a new, empty preferences file, so all stored values
   * fall back to their defaults.
   */
  private static final String KEY = "UserData-v5";
  private static final String COMMUNICATE_SHOWN = "Communicate-Shown";
  private static final String APPSTART_COUNTER = "CounterInfo";
  private static final String SHOW_QUESTION_DIALOG = "show-question-dialog";
  private static final String PHOTO_FROM_CAMERA = "photo-from-camera";
  private static final String PHOTO_FROM_GALLERY = "photo-from-gallery";
  private static final String USER_GENDER = "user-gender";
  private static final String USER_API_ID = "user-api-id";
  /**
   * The %s is filled with the decimal id, for example id 42 gives already-voted-ids-42.
   */
  private static final String ALREADY_VOTED_IDS = "already-voted-ids-%s";

  public static int getAppStartCount(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    return prefs.getInt(APPSTART_COUNTER, 0);
  }

  public static void incrementAppStartCount(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    int actualApStartCount = prefs.getInt(APPSTART_COUNTER, 0);
    // Reads the counter, adds one and writes it back, so a missing counter becomes 1 on the first
    // call; the pre-increment makes the stored value the new count.
    prefs.edit().putInt(APPSTART_COUNTER, ++actualApStartCount).commit();
  }

  public static void setStartUpCommunicateShown(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putBoolean(COMMUNICATE_SHOWN, true).commit();
  }

  public static boolean wasStartUpCommunicateShown(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

    boolean result = prefs.getBoolean(COMMUNICATE_SHOWN, false);
    return result;
  }

  public static void disableShowQuestionDialog(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    // Stores true under SHOW_QUESTION_DIALOG, and isQuestionDialogDisabled reads true as disabled.
    // The key name and the stored value run opposite to each other, so both methods must change
    // together.
    prefs.edit().putBoolean(SHOW_QUESTION_DIALOG, true).commit();
  }

  public static boolean isQuestionDialogDisabled(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

    boolean result = prefs.getBoolean(SHOW_QUESTION_DIALOG, false);
    return result;
  }

  public static void setUserApiId(Context context, long id) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putLong(USER_API_ID, id).commit();
  }

  public static long getUserApiId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

    // -1 marks an id that was never set.
    long result = prefs.getLong(USER_API_ID, -1);
    return result;
  }

  public static void setUserGender(Context context, String gender) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putString(USER_GENDER, gender).commit();
  }

  public static String getUserGender(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

    // An empty string means no gender has been stored.
    String result = prefs.getString(USER_GENDER, "");
    return result;
  }

  /**
   * The two userAdded methods only ever set true; resetAddedFromCameraAndGalleryFlags is the only
   * method here that sets them back to false.
   */
  public static void userAddedPhotoFromCamera(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putBoolean(PHOTO_FROM_CAMERA, true).commit();
  }

  public static boolean isPhotoFromCamera(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

    boolean result = prefs.getBoolean(PHOTO_FROM_CAMERA, false);
    return result;
  }

  public static void userAddedPhotoFromGallery(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putBoolean(PHOTO_FROM_GALLERY, true).commit();
  }

  public static boolean isPhotoFromGallery(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

    boolean result = prefs.getBoolean(PHOTO_FROM_GALLERY, false);
    return result;
  }

  public static void resetAddedFromCameraAndGalleryFlags(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    // Uses two separate commits, so the camera flag is written before the gallery flag rather than
    // in one edit.
    prefs.edit().putBoolean(PHOTO_FROM_CAMERA, false).commit();
    prefs.edit().putBoolean(PHOTO_FROM_GALLERY, false).commit();
  }

  /**
   * This overwrites the app start counter with appStartCount. A null appStartCount throws
   * NullPointerException when it is unboxed.
   */
  public static void commitIntPrefChanges(Context context, Integer appStartCount) {
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putInt(APPSTART_COUNTER, appStartCount).commit();
  }

  public static void setIdStateToVoted(Context context, int id) {
    String ALREADY_VOTED_IDS_MODIFIED = String.format(ALREADY_VOTED_IDS, id);
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    prefs.edit().putBoolean(ALREADY_VOTED_IDS_MODIFIED, true).commit();
  }

  public static void setIdStateToNOTVoted(Context context, int id) {
    String ALREADY_VOTED_IDS_MODIFIED = String.format(ALREADY_VOTED_IDS, id);
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    // Stores false rather than removing the key; checkIfIdStateIsVoted treats this the same as an
    // id that was never voted on.
    prefs.edit().putBoolean(ALREADY_VOTED_IDS_MODIFIED, false).commit();
  }

  public static boolean checkIfIdStateIsVoted(Context context, int id) {
    String ALREADY_VOTED_IDS_MODIFIED = String.format(ALREADY_VOTED_IDS, id);
    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    boolean result = prefs.getBoolean(ALREADY_VOTED_IDS_MODIFIED, false);
    return result;
  }

}
