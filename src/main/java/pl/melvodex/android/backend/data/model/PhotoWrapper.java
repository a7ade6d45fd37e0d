/*
 * Write-only wrapper: the two setters fill it, and Jackson nests the Photo object under "photo"
 * beside the token. With no getters, only the converter reads these fields.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the add-photo request: the token under "token" and the photo under "photo".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PhotoWrapper {
    @JsonProperty("token")
    private String photoApiToken;
    @JsonProperty("photo")
    private Photo photo;

    public void setPhotoApiToken(String photoApiToken) {
        this.photoApiToken = photoApiToken;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }
}
