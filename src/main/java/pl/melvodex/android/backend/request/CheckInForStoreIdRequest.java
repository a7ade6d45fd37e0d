/*
 * Sends a user's store check-in as a RoboSpice request. The constructor stores the user id, the
 * check-in method and the scanned QR value. loadDataFromNetwork packs them with the API token into
 * a CheckInInput, POSTs it, and returns the parsed CheckInOutput. createHash builds a cache key
 * from the user and the method alone.
 */
package pl.melvodex.android.backend.request;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.CheckInInput;
import pl.melvodex.android.backend.data.model.CheckInOutput;

/**
 * Posts a check-in of the given user to the server and returns the response.
 */
public class CheckInForStoreIdRequest extends SpringAndroidSpiceRequest<CheckInOutput> {

    private static final String CHECK_IN_URL = AppConfig.API_BASE_PATH + "api/v1/checkins.json";
    /**
     * These are constants a caller can pass as checkinType. Whatever string is given is sent
     * unchanged as the check-in method.
     */
    public static final String CHECKIN_SCAN = "QR_SCAN";
    public static final String CHECKIN_MANUAL = "MANUAL";


    private long userId;
    private String checkinType;
    private String qrValue;

    /**
     * Creates a new check-in request.
     */
    public CheckInForStoreIdRequest(long userId, String checkinType, String qrValue) {
        super(CheckInOutput.class);
        this.userId = userId;
        this.checkinType = checkinType;
        this.qrValue = qrValue;
    }

    @Override
    public CheckInOutput loadDataFromNetwork() throws Exception {

        // A fresh input object is built on each call, so the request can run again with the same
        // values.
        CheckInInput checkInInput = new CheckInInput();
        checkInInput.setApiToken(AppConfig.API_TOKEN);
        checkInInput.setCheckInMethod(checkinType);
        checkInInput.setUserId(userId);
        checkInInput.setQr_value(qrValue);
        HttpEntity<CheckInInput> requestEntity = new HttpEntity<CheckInInput>(checkInInput);
        ResponseEntity<CheckInOutput> responseEntity =
                getRestTemplate().exchange(CHECK_IN_URL, HttpMethod.POST, requestEntity, CheckInOutput.class);
        return responseEntity.getBody();
    }

    /**
     * Returns Cache key (for caching result)
     */
    public int createHash() {

        // The QR value is not part of the key, so check-ins by one user with one method share a
        // key whatever code was scanned. For example, user 7 with QR_SCAN gives "checkin7QR_SCAN".
        String url = "checkin" + userId + checkinType;

        return url.hashCode();
    }

}
