/*
 * Holds the app's fixed settings as static constants: the server base address and the upload and
 * share URLs built from it, the Facebook permission lists, the default image display options and
 * the analytics token. Everything here is read-only and shared across the whole process.
 */
package pl.melvodex.android;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Arrays;
import java.util.List;

/**
 * API_UPLOAD_PATH and FACEBOOK_OG_URL are built from API_BASE_PATH once, when the class loads, so
 * the system property must be set before AppConfig is first used.
 */
public class AppConfig {

    /**
     * Server address, overridable with the system property "melvodex.api". Requests append
     * "api/v1/...", so it ends with "/".
     */
    public static final String API_BASE_PATH = System.getProperty("melvodex.api", "http://localhost:8080/");

    // Sent with every API call, in query strings and JSON bodies.
    public static final String API_TOKEN = "melvodex-android-token";

    // No trailing "/": the upload processor appends "/upload".
    public static final String API_UPLOAD_PATH = API_BASE_PATH + "api/v1";

    // URL of the Open Graph object of a voting; %d receives the voting id.
    public static final String FACEBOOK_OG_URL = API_BASE_PATH + "votings/%d";

    // Asked for at login; the user's email and location are stored locally.
    public static final List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList("email", "user_location");

    // Needed to publish a voting to the user's feed.
    public static final List<String> FACEBOOK_PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    // Images are kept in memory and on disc.
    public static final DisplayImageOptions IMAGE_LOADER_DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    /**
     * Passed to MixpanelAPI.getInstance in MelvoDexApplication.onCreate.
     */
    public static final String MIXPANEL_TOKEN = "melvodex-mixpanel-token";
}
