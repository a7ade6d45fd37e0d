/*
 * Request body that Jackson writes using the @JsonProperty names. The fields are filled only
 * through the setters and have no getters.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a check-in: token, method ("QR_SCAN" or "MANUAL"), user id and the scanned QR value.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CheckInInput {
    @JsonProperty("token")
    private String apiToken;
    @JsonProperty("checkin_method")
    private String checkInMethod;
    /**
     * Because this is a primitive long, a user id that was never set is sent as 0 instead of being
     * left out.
     */
    @JsonProperty("user_id")
    private long userId;
    @JsonProperty("qr_value")
    private String qr_value;

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public void setCheckInMethod(String checkInMethod) {
        this.checkInMethod = checkInMethod;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setQr_value(String qr_value) {
        this.qr_value = qr_value;
    }
}
