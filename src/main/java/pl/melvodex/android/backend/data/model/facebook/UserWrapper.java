/*
 * Jackson-mapped envelope holding a token string under the JSON key "token" and a UserFB under
 * "user". Unrecognised keys are ignored when reading.
 */
package pl.melvodex.android.backend.data.model.facebook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UserWrapper {
    /**
     * Serialized as "token". The field name tokenAPI has no effect on the JSON.
     */
    @JsonProperty("token")
    private String tokenAPI;
    @JsonProperty("user")
    private UserFB userFB;

    public UserFB getUserFB() {
        return userFB;
    }

    public void setUserFB(UserFB userFB) {
        this.userFB = userFB;
    }

    public String getTokenAPI() {
        return tokenAPI;
    }

    public void setTokenAPI(String tokenAPI) {
        this.tokenAPI = tokenAPI;
    }

    @Override
    public String toString() {
        return "UserWrapper{" +
                "userFB=" + userFB +
                ", tokenAPI='" + tokenAPI + '\'' +
                '}';
    }
}
