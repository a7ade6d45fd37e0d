/*
 * Holds the Facebook user's profile and login data as the JSON object sent to the API. Jackson
 * writes each field under the key in its JsonProperty and skips unknown keys in incoming JSON
 * instead of failing.
 */
package pl.melvodex.android.backend.data.model.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "user" part of UserWrapper: the Facebook user's data sent at login.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserFB {
    /**
     * The annotations make Jackson read and write these private fields directly, so fields without
     * getters are still serialized.
     */
    @JsonProperty("name")
    private String userName;
    @JsonProperty("city")
    private String userCity;
    @JsonProperty("email")
    private String userEmail;
    /**
     * The numeric Facebook id, as a String.
     */
    @JsonProperty("facebook_id")
    private String userFBId;
    @JsonProperty("facebook_token")
    private String userTokenFB;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserFBId() {
        return userFBId;
    }

    public void setUserFBId(String userFBId) {
        this.userFBId = userFBId;
    }

    public void setUserTokenFB(String userTokenFB) {
        this.userTokenFB = userTokenFB;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes, for example userCity='null'.
        return "UserFB{" +
                "userName='" + userName + '\'' +
                ", userCity='" + userCity + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", userFBId='" + userFBId + '\'' +
                ", userTokenFB='" + userTokenFB + '\'' +
                '}';
    }
}
