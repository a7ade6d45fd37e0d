/*
 * Jackson keeps only the "message" key of the vote answer, which is null when absent. The class
 * itself does not interpret the text.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a vote. Only "Voting is inactive", "Facebook user has already voted" and "Facebook
 * user is outside voting group scope" mean the vote was refused.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteToPostResponse {
    @JsonProperty("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
