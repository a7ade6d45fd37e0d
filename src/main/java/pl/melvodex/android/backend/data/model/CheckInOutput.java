/*
 * Jackson maps the "id" key of a check-in answer onto checkInId. If the key is missing, checkInId
 * stays 0.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a check-in: the id the server gave it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CheckInOutput {
    @JsonProperty("id")
    private long checkInId;

    public long getCheckInId() {
        return checkInId;
    }

    public void setCheckInId(long checkInId) {
        this.checkInId = checkInId;
    }
}
