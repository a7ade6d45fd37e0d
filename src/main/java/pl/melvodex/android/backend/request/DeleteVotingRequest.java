/*
 * Deletes one voting of a user on the server as a RoboSpice request and returns the parsed
 * DeleteResponse. getCacheKey derives a key from the voting and user ids.
 */
package pl.melvodex.android.backend.request;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.DeleteResponse;

public class DeleteVotingRequest extends SpringAndroidSpiceRequest<DeleteResponse> {

    /**
     * The placeholders take the user id first, then the voting id, so the format arguments must
     * keep that order. The token travels as a query parameter.
     */
    private static final String DELETE_VOTING_URL = AppConfig.API_BASE_PATH + "api/v1/users/%s/votings/%s?token=" + AppConfig.API_TOKEN;

    private int votingId;
    private long userId;

    public DeleteVotingRequest(int votingId, long userId) {
        super(DeleteResponse.class);
        this.votingId = votingId;
        this.userId = userId;
    }

    @Override
    public DeleteResponse loadDataFromNetwork() throws Exception {

        String url = String.format(DELETE_VOTING_URL, userId, votingId);
        Log.d("ABC", "URL TO DEL: " + url);
        ResponseEntity<DeleteResponse> responseEntity =
                getRestTemplate().exchange(url, HttpMethod.DELETE, null, DeleteResponse.class);
        return responseEntity.getBody();
    }

    /**
     * Returns Cache key (for caching result)
     */
    public int getCacheKey() {

        // The ids are joined without a separator. For example, voting 12 with user 3 gives
        // "DeleteVote123", and so does voting 1 with user 23.
        String contentString = "DeleteVote" + votingId + userId;

        return contentString.hashCode();
    }
}
