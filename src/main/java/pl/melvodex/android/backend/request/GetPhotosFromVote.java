/*
 * Fetches every photo of one voting as a RoboSpice request. The server's JSON array is read as
 * Photo[] and returned wrapped in a PhotoList.
 */
package pl.melvodex.android.backend.request;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Arrays;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.Photo;
import pl.melvodex.android.backend.data.model.PhotoList;

public class GetPhotosFromVote extends SpringAndroidSpiceRequest<PhotoList> {

    /**
     * The %s takes the voting id, and the API token goes in the query string.
     */
    private static final String GET_PHOTO_FROM_VOTE = AppConfig.API_BASE_PATH + "api/v1/votings/%s/photos.json?token=" + AppConfig.API_TOKEN;


    private int votingId;

    public GetPhotosFromVote(int votingId) {
        super(PhotoList.class);
        this.votingId = votingId;
    }

    @Override
    public PhotoList loadDataFromNetwork() throws Exception {

        String url = String.format(GET_PHOTO_FROM_VOTE, votingId);
        Log.d("ABC", "Get Photo from vote " + votingId  + ": " +  url);
        // An empty JSON array yields an empty list. A null body would make Arrays.asList throw
        // NullPointerException.
        Photo[] photoArray = getRestTemplate().getForObject(url, Photo[].class);
        PhotoList photoList = new PhotoList();
        photoList.setPhotoList(Arrays.asList(photoArray));

        return photoList;

    }
}
