/*
 * Jackson reads the "votes" array of one answer into voteList. getVoteList returns that list
 * directly, or null when the key is absent.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of votings; the RoboSpice result of GetAllVotesRequest and GetVotesForIdRequest.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteList {
    @JsonProperty("votes")
    private List<Vote> voteList;

    public List<Vote> getVoteList() {
        return voteList;
    }

    public void setVoteList(List<Vote> voteList) {
        this.voteList = voteList;
    }
}
