/*
 * Jackson reads the "id" key of the add-photo answer into photoId and ignores other keys. If "id"
 * is missing, photoId is left at 0.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to adding a photo to a voting: the id the server gave the photo.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PhotoAddToVoteResponse {
    @JsonProperty("id")
    private int photoId;

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }
}
