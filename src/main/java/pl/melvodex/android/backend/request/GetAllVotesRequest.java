package pl.melvodex.android.backend.request;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Arrays;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.Vote;
import pl.melvodex.android.backend.data.model.VoteList;

/**
 * Fetches one page of active votes from the server, newest first.
 */
public class GetAllVotesRequest extends SpringAndroidSpiceRequest<VoteList> {

    /**
     * offset counts items, not pages. With the fixed limit of 15, the third page starts at offset
     * 30.
     */
    private static final String GET_VOTES_URL = AppConfig.API_BASE_PATH + "api/v1/votings.json?token=" + AppConfig.API_TOKEN + "&limit=15&offset=%s&active_flag=1&order_by=created_at&order_type=desc";

    private int offset;

    /**
     * Creates a new request for the page starting at the given offset.
     */
    public GetAllVotesRequest(int offset) {
        super(VoteList.class);
        this.offset = offset;
    }

    @Override
    public VoteList loadDataFromNetwork() throws Exception {

        String url = String.format(GET_VOTES_URL, offset);
        Log.d("QWERTY", "Get votes request: " + url);
        // The response body must be a JSON array of votes. An empty array gives an empty list.
        Vote[] voteArray = getRestTemplate().getForObject(url, Vote[].class);
        VoteList votes = new VoteList();
        votes.setVoteList(Arrays.asList(voteArray));

        return votes;

    }

    /**
     * Returns Cache key (for caching result)
     */
    public int getCacheKey() {

        String url = "AllVotesUrl" + offset;

        return url.hashCode();
    }
}
