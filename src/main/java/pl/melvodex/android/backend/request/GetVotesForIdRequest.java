/*
 * Fetches one page of up to 15 votings of a given user, newest first, as a RoboSpice request. The
 * JSON array is read as Vote[] and wrapped in a VoteList. This query sends no active_flag
 * parameter, so the server applies no active filter from the client.
 */
package pl.melvodex.android.backend.request;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Arrays;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.Vote;
import pl.melvodex.android.backend.data.model.VoteList;

public class GetVotesForIdRequest extends SpringAndroidSpiceRequest<VoteList> {

    /**
     * The placeholders take the user id and then the offset, matching the argument order in
     * loadDataFromNetwork.
     */
    private static final String GET_VOTES_URL = AppConfig.API_BASE_PATH + "api/v1/users/%s/votings.json?token=" + AppConfig.API_TOKEN + "&limit=15&offset=%s&order_by=created_at&order_type=desc";

    private int offset;
    private long userId;

    /**
     * Creates a new request for the given user's votes, starting at the given offset.
     */
    public GetVotesForIdRequest(int offset, long userId) {
        super(VoteList.class);
        this.offset = offset;
        this.userId = userId;
    }

    @Override
    public VoteList loadDataFromNetwork() throws Exception {

        String url = String.format(GET_VOTES_URL, userId, offset);
        Log.d("QWERTY", "Get votes for id request: " + url);
        // An empty array gives an empty list; a null body would make Arrays.asList throw.
        Vote[] voteArray = getRestTemplate().getForObject(url, Vote[].class);
        VoteList votes = new VoteList();
        votes.setVoteList(Arrays.asList(voteArray));
        return votes;

    }

    /**
     * Returns Cache key (for caching result)
     */
    public int getCacheKey() {

        // The key reuses the "AllVotesUrl" prefix and has no separator. For example, user 1 at
        // offset 15 and user 11 at offset 5 both give "AllVotesUrl115".
        String url = "AllVotesUrl" + userId + offset;

        return url.hashCode();
    }
}
