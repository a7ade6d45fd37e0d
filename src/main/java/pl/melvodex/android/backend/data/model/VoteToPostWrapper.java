/*
 * Jackson-mapped envelope that sends a VoteToPost under the JSON key "vote", alongside a token
 * string under "token". Unknown keys are ignored when reading.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteToPostWrapper {
    @JsonProperty("token")
    private String token;
    /**
     * With both fields set, the JSON has the shape {"token": ..., "vote": {"facebook_id": ...,
     * "value": ...}}.
     */
    @JsonProperty("vote")
    private VoteToPost voteToPost;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public VoteToPost getVoteToPost() {
        return voteToPost;
    }

    public void setVoteToPost(VoteToPost voteToPost) {
        this.voteToPost = voteToPost;
    }

    @Override
    public String toString() {
        return "VoteToPostWrapper{" +
                "token='" + token + '\'' +
                ", voteToPost=" + voteToPost +
                '}';
    }
}
