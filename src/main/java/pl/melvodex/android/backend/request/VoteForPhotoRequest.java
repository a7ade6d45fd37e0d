/*
 * Builds and sends one vote on a photo through RoboSpice with Spring's RestTemplate. The
 * constructor does the local work up front: it reads the device id, picks the voter id and wraps
 * the boolean vote with the API token. loadDataFromNetwork then only formats the URL, POSTs that
 * prepared body and returns the parsed VoteToPostResponse.
 */
package pl.melvodex.android.backend.request;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.VoteToPost;
import pl.melvodex.android.backend.data.model.VoteToPostResponse;
import pl.melvodex.android.backend.data.model.VoteToPostWrapper;
import pl.melvodex.android.backend.data.repository.UserRepository;

public class VoteForPhotoRequest extends SpringAndroidSpiceRequest<VoteToPostResponse> {

    private static final String POST_VOTE_URL = AppConfig.API_BASE_PATH + "api/v1/photos/%s/votes.json";
    /**
     * Read once in the constructor and used as the voter id when no stored facebook id is usable.
     */
    private String deviceId;

    private int photoId;

    private Context context;
    private VoteToPost voteToPost;
    private VoteToPostWrapper voteToPostWrapper;

    public VoteForPhotoRequest(Context ctx, int photoId, boolean value) {
        super(VoteToPostResponse.class);

        this.photoId = photoId;

        //get users device id
        deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // facebook id of the stored user, device id as a fallback
        String facebook_id;
        // Falls back to the device id when no user is stored under id 1, or when that user's
        // facebook id is null or empty; the lookup is repeated for each check.
        facebook_id = (UserRepository.getUserForId(ctx, 1L) != null &&
                UserRepository.getUserForId(ctx, 1L).getFacebook_id() != null &&
                !UserRepository.getUserForId(ctx, 1L).getFacebook_id().equals(""))
                ? UserRepository.getUserForId(ctx, 1L).getFacebook_id() : deviceId;

        voteToPost = new VoteToPost();
        voteToPost.setValue(value);
        voteToPost.setFacebookId(facebook_id);

        voteToPostWrapper = new VoteToPostWrapper();
        voteToPostWrapper.setToken(AppConfig.API_TOKEN);
        voteToPostWrapper.setVoteToPost(voteToPost);
    }
    @Override
    public VoteToPostResponse loadDataFromNetwork() throws Exception {
        // The int id fills the %s slot, so photoId 42 yields the base path followed by
        // api/v1/photos/42/votes.json.
        String url = String.format(POST_VOTE_URL,photoId);

        HttpEntity<VoteToPostWrapper> requestEntity = new HttpEntity<VoteToPostWrapper>(voteToPostWrapper);

        Log.d("ABC", "Vote to post url: "+url);
        Log.d("ABC", "Vote to post requestEntity: "+requestEntity);

        VoteToPostResponse response = getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, VoteToPostResponse.class).getBody();

        return response;
    }

    /**
     * The key depends only on photoId: voting true or false on photo 7 both hash "PostVote7", so
     * both requests share one key.
     */
    public int getCacheKey() {
        String cacheString = "PostVote"+photoId;
        return cacheString.hashCode();
    }
}
