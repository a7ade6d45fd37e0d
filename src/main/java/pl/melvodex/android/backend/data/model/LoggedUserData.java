/*
 * Jackson fills loggedUserID from the "id" key of the login answer. Since it is a primitive long,
 * an answer without "id" yields 0 rather than null.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to the login: the user's id on the server, used in the votings paths.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LoggedUserData {
    @JsonProperty("id")
    private long loggedUserID;

    public long getLoggedUserID() {
        return loggedUserID;
    }

    public void setLoggedUserID(long loggedUserID) {
        this.loggedUserID = loggedUserID;
    }
}
