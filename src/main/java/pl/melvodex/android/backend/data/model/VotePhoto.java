/*
 * Jackson reads one of these from each element of a photo's "votes" array.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One vote cast on a photo: who voted and whether it was up (true) or down (false).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VotePhoto {
    /**
     * A string here, unlike the numeric user ids elsewhere, so compare it as text.
     */
    @JsonProperty("facebook_id")
    private String facebookId;
    /**
     * A primitive, so a vote with no "value" key reads as false.
     */
    @JsonProperty("value")
    private boolean value;

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
