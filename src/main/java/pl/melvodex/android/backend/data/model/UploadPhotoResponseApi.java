/*
 * Read-only holder that Jackson fills straight into the private fields, since there are no
 * setters. Each getter returns its URL, or null when the key was missing.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a photo upload: where the server serves the big and the small picture.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UploadPhotoResponseApi {
    @JsonProperty("big_picture_url")
    private String bigPictureUrl;
    @JsonProperty("small_picture_url")
    private String smallPictureUrl;

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public String getSmallPictureUrl() {
        return smallPictureUrl;
    }

    /**
     * Meant for logging. It prints both URLs, showing "null" for any that is missing.
     */
    @Override
    public String toString() {
        return "UploadPhotoResponseApi{" +
                "bigPictureUrl='" + bigPictureUrl + '\'' +
                ", smallPictureUrl='" + smallPictureUrl + '\'' +
                '}';
    }
}
