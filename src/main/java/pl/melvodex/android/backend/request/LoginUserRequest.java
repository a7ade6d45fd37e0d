/*
 * POSTs the user data held in a UserWrapper to the users endpoint and returns the LoggedUserData
 * the server answers with. Before sending, it serialises the same object with Jackson into
 * indented JSON for the debug log. The request body itself is produced by the RestTemplate from
 * the HttpEntity.
 */
package pl.melvodex.android.backend.request;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.facebook.UserWrapper;

public class LoginUserRequest extends SpringAndroidSpiceRequest<LoggedUserData> {

    private static final String POST_USER_DATA_URL = AppConfig.API_BASE_PATH + "api/v1/users.json";

    private UserWrapper userJSON;

    public LoginUserRequest(UserWrapper userJSON){
        super(LoggedUserData.class);
        this.userJSON = userJSON;
        Log.d("ABC", "userJSON_LOGIN" + userJSON);
    }


    @Override
    public LoggedUserData loadDataFromNetwork() throws Exception {

        HttpEntity<UserWrapper> requestEntity = new HttpEntity<UserWrapper>(userJSON);
        Log.d("ABC", "requestEntity_LOGIN" + requestEntity);

        ObjectMapper objectMapper = new ObjectMapper();
        // The pretty-printing writer indents the logged JSON. This string is only logged and is
        // not what gets sent.
        ObjectWriter ow = objectMapper.writer().withDefaultPrettyPrinter();
        String json = ow.writeValueAsString(userJSON);
        Log.d("ABC", "JSON " + json);

        // The URL is fixed, with no id in the path. The response body is returned, or null if the
        // server sends none.
        ResponseEntity<LoggedUserData> responseEntity =
                getRestTemplate().exchange(POST_USER_DATA_URL, HttpMethod.POST, requestEntity, LoggedUserData.class);
        return responseEntity.getBody();
    }
}
