/*
 * Creates a new, inactive voting for the logged-in user on the server. loadDataFromNetwork looks
 * up the vote description in the local VotingRepository by voteId. It fills a VoteCreator with a
 * fixed visibility and feed id, a location from the locally stored user, and an end time one day
 * ahead. It then wraps the creator with the API token, POSTs it to the user's votings path, and
 * returns the server's VoteCreatedData. UpdateVoteRequest sends the same shape with the active
 * flag set.
 */
package pl.melvodex.android.backend.request;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.VoteCreatedData;
import pl.melvodex.android.backend.data.model.VoteCreator;
import pl.melvodex.android.backend.data.model.VoteCreatorWrapper;
import pl.melvodex.android.backend.data.repository.UserRepository;
import pl.melvodex.android.backend.data.repository.VotingRepository;

public class CreateVoteRequest extends SpringAndroidSpiceRequest<VoteCreatedData> {

    /**
     * The %d takes the logged user id, so getLoggedUserID must return an integer type.
     */
    private static final String CREATE_VOTE_URL = AppConfig.API_BASE_PATH + "api/v1/users/%d/votings.json";

    private VoteCreator voteCreator;
    private VoteCreatorWrapper voteCreatorWrapper;
    private LoggedUserData loggedUserData;
    /**
     * This is the local id used to look up the vote in VotingRepository.
     */
    private Long voteId;
    private Context context;


    public CreateVoteRequest(Context context, LoggedUserData loggedUserData, long voteId){
        super(VoteCreatedData.class);
        this.context = context;
        this.loggedUserData = loggedUserData;
        this.voteId = voteId;
    }


    @Override
    public VoteCreatedData loadDataFromNetwork() throws Exception {

        String url = String.format(CREATE_VOTE_URL, loggedUserData.getLoggedUserID());
        Log.d("ABC", "CreateVoteRequest " + url);
        voteCreatorWrapper = new VoteCreatorWrapper();
        voteCreator = new VoteCreator();
        voteCreatorWrapper.setVoteCreatorToken(AppConfig.API_TOKEN);
        // If getVoteForId returns null, this line throws NullPointerException and the request
        // fails.
        voteCreator.setVoteDescription(VotingRepository.getVoteForId(context, voteId).getDescription());
        voteCreator.setVoteVisibility(-1);
        voteCreator.setVoteActive(false);
        // The location is the city of the stored user with id 1 when that user exists and the city
        // is not empty. Otherwise "---" is sent.
        if(UserRepository.getUserForId(context, 1L) != null && !UserRepository.getUserForId(context, 1L).getCity().equals("")){
            voteCreator.setVoteLocation(UserRepository.getUserForId(context, 1L).getCity());
        } else {
            voteCreator.setVoteLocation("---");
        }
        // A new voting is sent with feed id "0"; the real feed id is only supplied through
        // UpdateVoteRequest.
        voteCreator.setVoteFBfeedId("0");
        // The end time is now plus one calendar day in the device time zone. For example, created
        // at 10:00 on the 5th, it ends at 10:00 on the 6th.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        voteCreator.setVoteEndTime(cal.getTime());
        voteCreatorWrapper.setVoteCreator(voteCreator);

        HttpEntity<VoteCreatorWrapper> requestEntity = new HttpEntity<VoteCreatorWrapper>(voteCreatorWrapper);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()));
        objectMapper.writeValueAsString(voteCreatorWrapper);

        Log.d("ABC", "CreateVoteRequest3 " + voteCreatorWrapper);
        // The call blocks until the POST completes. A non-2xx status makes RestTemplate throw,
        // which RoboSpice reports as a request failure.
        ResponseEntity<VoteCreatedData> responseEntity =
                getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, VoteCreatedData.class);
        return responseEntity.getBody();
    }

}
