/*
 * Static helpers that report user actions to Mixpanel through the MixpanelAPI instance the caller
 * passes in. Most of them increment a per-person counter and then track an event with a JSONObject
 * of properties, while trackChosenMark only tracks. If building the properties throws a
 * JSONException, it is printed and the event is not sent.
 */
package pl.melvodex.android.ui.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

import pl.melvodex.android.backend.data.repository.UserRepository;

public class MixPanelTools {

  public static final int SOURCE_CAMERA = 1;
  public static final int SOURCE_GALLERY = 2;
  public static final int SOURCE_GALLERY_AND_CAMERA = 3;

  public static void trackOpenWindow(MixpanelAPI mMixpanel, String windowName) {
    mMixpanel.getPeople().increment("Show " + windowName, 1);
    mMixpanel.track("Shown " + windowName, new JSONObject());
  }

  public static void trackAppStart(MixpanelAPI mMixpanel) {
    mMixpanel.getPeople().increment("App start", 1);
    mMixpanel.track("App started", new JSONObject());
  }

  public static void trackChosenMark(MixpanelAPI mMixpanel, String markName) {
    // An empty name is replaced so that neither the event name nor its Brand name property is
    // blank; a null name throws NullPointerException.
    if (markName.equals("")) {
      markName = "No brand chosen";
    }
    try {
      JSONObject properties = new JSONObject();
      properties.put("Brand name", markName);
      mMixpanel.track("Chosen brand " + markName, properties);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void trackDeleteVote(MixpanelAPI mMixpanel) {
    mMixpanel.getPeople().increment("Delete vote", 1);
    mMixpanel.track("Deleted vote", new JSONObject());
  }

  public static void trackVote(MixpanelAPI mMixpanel, int voteId, int numberOfPhotos, Context context) {
    mMixpanel.getPeople().increment("Participate in voting", 1);
    try {
      JSONObject properties = new JSONObject();
      properties.put("Photos count", numberOfPhotos);
      // The user counts as logged in only when the local user with id 1 exists and has a non-empty
      // Facebook id; otherwise false is sent.
      if (UserRepository.getUserForId(context, 1) != null
          && !UserRepository.getUserForId(context, 1).getFacebook_id().equals("")) {
        properties.put("User logged", true);
      } else {
        properties.put("User logged", false);
      }
      mMixpanel.track("Participated in voting", properties);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void trackVoteCreated(MixpanelAPI mMixpanel, int sourceValue) {
    mMixpanel.getPeople().increment("Vote create", 1);
    try {
      JSONObject properties = new JSONObject();
      String source = "";
      // Maps the SOURCE_ constants to labels, for example 3 gives camera and gallery. Any other
      // value leaves the label empty, but the event is still tracked.
      switch (sourceValue) {
        case SOURCE_CAMERA:
          source = "camera";
          break;
        case SOURCE_GALLERY:
          source = "gallery";
          break;
        case SOURCE_GALLERY_AND_CAMERA:
          source = "camera and gallery";
          break;
      }
      properties.put("Vote from", source);
      mMixpanel.track("Vote created", properties);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
