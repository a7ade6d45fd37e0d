/*
 * Jackson-mapped body of a single vote. The voter identifier travels under "facebook_id" and the
 * choice under "value". Unknown keys are ignored when reading.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteToPost {

    @JsonProperty("facebook_id")
    private String facebookId;
    /**
     * A boxed Boolean, so an unset value stays null and is kept distinct from an explicit false.
     */
    @JsonProperty("value")
    private Boolean value;

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "VoteToPost{" +
                "facebookId='" + facebookId + '\'' +
                ", value=" + value +
                '}';
    }
}
