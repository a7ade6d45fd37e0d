/*
 * Sends the URLs of one photo to an existing voting on the server as a RoboSpice request. The
 * constructor keeps the created vote and two image URLs. When the spice service calls
 * loadDataFromNetwork, it wraps those URLs and the API token in a PhotoWrapper, POSTs it through
 * the Spring RestTemplate, and returns the parsed PhotoAddToVoteResponse.
 */
package pl.melvodex.android.backend.request;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.Photo;
import pl.melvodex.android.backend.data.model.PhotoAddToVoteResponse;
import pl.melvodex.android.backend.data.model.PhotoWrapper;
import pl.melvodex.android.backend.data.model.VoteCreatedData;

public class AddPhotoToVoteRequest extends SpringAndroidSpiceRequest<PhotoAddToVoteResponse> {

    /**
     * String.format fills the %d with the vote id, so the id must be an integer type or formatting
     * throws. For vote 42 the path ends in api/v1/votings/42/photos.json.
     */
    private static final String ADD_PHOTO_URL = AppConfig.API_BASE_PATH + "api/v1/votings/%d/photos.json";

    private VoteCreatedData voteCreatedData;
    private String photoBigURL;
    private String photoSmallURL;

    public AddPhotoToVoteRequest(VoteCreatedData createdVote, String photoBigURL, String photoSmallURL) {
        super(PhotoAddToVoteResponse.class);
        this.voteCreatedData = createdVote;
        this.photoBigURL = photoBigURL;
        this.photoSmallURL = photoSmallURL;
    }


    @Override
    public PhotoAddToVoteResponse loadDataFromNetwork() throws Exception {
        String url = String.format(ADD_PHOTO_URL, voteCreatedData.getVoteId());

        PhotoWrapper photoWrapper = new PhotoWrapper();
        Photo photo = new Photo();
        photoWrapper.setPhotoApiToken(AppConfig.API_TOKEN);

        // Only two URLs come in, so the small one is sent twice, as both the medium and the small
        // size.
        photo.setLargeURL(photoBigURL);
        photo.setMediumURL(photoSmallURL);
        photo.setSmallURL(photoSmallURL);
        photoWrapper.setPhoto(photo);

        HttpEntity<PhotoWrapper> requestEntity = new HttpEntity<PhotoWrapper>(photoWrapper);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValueAsString(photoWrapper);

        // The call blocks until the server answers, and a non-2xx status makes RestTemplate throw,
        // which fails the request. The body may be null if the server sends none.
        ResponseEntity<PhotoAddToVoteResponse> responseEntity =
                getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, PhotoAddToVoteResponse.class);
        return responseEntity.getBody();
    }

}
