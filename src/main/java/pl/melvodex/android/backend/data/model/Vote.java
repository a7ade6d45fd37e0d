/*
 * A voting as read from a server list: its id, creator, description, feed post id and active flag.
 * When keys are absent, the primitive fields take defaults: voteId and voteCreatorId become 0, and
 * voteActive becomes false.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One voting as the server lists it. Unknown keys in the server JSON are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Vote {
    /**
     * This id is an int while the creator id is a long. The same voting id is an int in
     * VoteCreatedData as well.
     */
    @JsonProperty("id")
    private int voteId;
    /**
     * Server id of the user who created the voting (the numeric Facebook id).
     */
    @JsonProperty("user_id")
    private long voteCreatorId;
    @JsonProperty("description")
    private String voteDescription;
    /**
     * Kept as a string; it is null when the answer carries no "fb_feed_id".
     */
    @JsonProperty("fb_feed_id")
    private String voteFBfeedId;
    @JsonProperty("active")
    private boolean voteActive;

    public int getVoteId() {
        return voteId;
    }

    public void setVoteId(int voteId) {
        this.voteId = voteId;
    }

    public long getVoteCreatorId() {
        return voteCreatorId;
    }

    public void setVoteCreatorId(long voteCreatorId) {
        this.voteCreatorId = voteCreatorId;
    }

    public String getVoteDescription() {
        return voteDescription;
    }

    public void setVoteDescription(String voteDescription) {
        this.voteDescription = voteDescription;
    }

    public String getVoteFBfeedId() {
        return voteFBfeedId;
    }

    public void setVoteFBfeedId(String voteFBfeedId) {
        this.voteFBfeedId = voteFBfeedId;
    }

    public boolean isVoteActive() {
        return voteActive;
    }

    public void setVoteActive(boolean voteActive) {
        this.voteActive = voteActive;
    }
}
