/*
 * Jackson-mapped envelope pairing a token string with a VoteCreator. When reading, the JSON keys
 * "token" and "voting" fill the two fields, and any other keys are skipped instead of causing an
 * error.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteCreatorWrapper {
    @JsonProperty("token")
    private String voteCreatorToken;
    /**
     * The annotation fixes the JSON key as "voting", so renaming this field leaves the wire format
     * unchanged.
     */
    @JsonProperty("voting")
    private VoteCreator voteCreator;

    public String getVoteCreatorToken() {
        return voteCreatorToken;
    }

    public void setVoteCreatorToken(String voteCreatorToken) {
        this.voteCreatorToken = voteCreatorToken;
    }

    public VoteCreator getVoteCreator() {
        return voteCreator;
    }

    public void setVoteCreator(VoteCreator voteCreator) {
        this.voteCreator = voteCreator;
    }

    @Override
    public String toString() {
        return "VoteCreatorWrapper{" +
                "voteCreatorToken='" + voteCreatorToken + '\'' +
                ", voteCreator=" + voteCreator +
                '}';
    }
}
