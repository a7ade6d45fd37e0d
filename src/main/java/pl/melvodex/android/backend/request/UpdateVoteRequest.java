/*
 * Sends an existing voting back to the server with a PUT, marks it active, and attaches a Facebook
 * feed id. loadDataFromNetwork builds the path from the logged user id and the voting id and
 * copies the description from voteCreatedData. It fills the location from the locally stored user,
 * resets the end time to one day from now, wraps everything with the API token, and returns the
 * server's VoteCreatedData. It builds the same VoteCreator shape as CreateVoteRequest, differing
 * in the active flag, the feed id and the HTTP method.
 */
package pl.melvodex.android.backend.request;

import android.content.Context;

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

public class UpdateVoteRequest extends SpringAndroidSpiceRequest<VoteCreatedData> {

    /**
     * Both %d placeholders need integer arguments: the logged user id first, then the voting id.
     * For example, user 3 and voting 42 give api/v1/users/3/votings/42.json.
     */
    private static final String UPDATE_VOTE_URL = AppConfig.API_BASE_PATH + "api/v1/users/%d/votings/%d.json";

    private VoteCreator voteCreator;
    private VoteCreatorWrapper voteCreatorWrapper;
    private LoggedUserData loggedUserData;
    private Context context;
    private VoteCreatedData voteCreatedData;
    /**
     * This feed id is sent as given, in place of the "0" that CreateVoteRequest sends.
     */
    private String facebookFeed;


    public UpdateVoteRequest(Context context, LoggedUserData loggedUserData, VoteCreatedData voteCreatedData, String facebookFeed){
        super(VoteCreatedData.class);
        this.context = context;
        this.loggedUserData = loggedUserData;
        this.voteCreatedData = voteCreatedData;
        this.facebookFeed = facebookFeed;
    }


    @Override
    public VoteCreatedData loadDataFromNetwork() throws Exception {

        String url = String.format(UPDATE_VOTE_URL, loggedUserData.getLoggedUserID(), voteCreatedData.getVoteId());

        voteCreatorWrapper = new VoteCreatorWrapper();
        voteCreator = new VoteCreator();
        voteCreatorWrapper.setVoteCreatorToken(AppConfig.API_TOKEN);
        // The description comes from the VoteCreatedData passed in, not from the local
        // VotingRepository as on creation.
        voteCreator.setVoteDescription(voteCreatedData.getVoteDescription());
        voteCreator.setVoteVisibility(-1);
        voteCreator.setVoteActive(true);
        // Uses the same rule as on creation: the city of stored user 1 if present and not empty,
        // otherwise "---".
        if(UserRepository.getUserForId(context, 1L) != null && !UserRepository.getUserForId(context, 1L).getCity().equals("")){
            voteCreator.setVoteLocation(UserRepository.getUserForId(context, 1L).getCity());
        } else {
            voteCreator.setVoteLocation("---");
        }
        voteCreator.setVoteFBfeedId(facebookFeed);
        // The end time is recomputed at update time, so each update moves the end to one day after
        // the moment it runs.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        voteCreator.setVoteEndTime(cal.getTime());
        voteCreatorWrapper.setVoteCreator(voteCreator);

        HttpEntity<VoteCreatorWrapper> requestEntity = new HttpEntity<VoteCreatorWrapper>(voteCreatorWrapper);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()));
        objectMapper.writeValueAsString(voteCreatorWrapper);

        // This PUT targets the voting's own path. A non-2xx status makes RestTemplate throw, and
        // the spice request fails.
        ResponseEntity<VoteCreatedData> responseEntity =
                getRestTemplate().exchange(url, HttpMethod.PUT, requestEntity, VoteCreatedData.class);
        return responseEntity.getBody();
    }

}
