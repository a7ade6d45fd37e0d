/*
 * Jackson reads only "id" and "description" from the create or update answer and ignores all other
 * keys. An absent id leaves voteId at 0.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The voting as the server answers a create or update: its id and description.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteCreatedData {
    /**
     * Uses the same int type as the voting id in Vote, so the two can be compared directly.
     */
    @JsonProperty("id")
    private int voteId;
    @JsonProperty("description")
    private String voteDescription;

    public int getVoteId() {
        return voteId;
    }

    public void setVoteId(int voteId) {
        this.voteId = voteId;
    }

    public String getVoteDescription() {
        return voteDescription;
    }

    public void setVoteDescription(String voteDescription) {
        this.voteDescription = voteDescription;
    }
}
