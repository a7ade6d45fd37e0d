/*
 * Jackson reads the "message" key of the delete answer into message and skips all other keys. If
 * the key is absent, message stays null.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to deleting a voting: the server's message.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DeleteResponse {
    @JsonProperty("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
