/*
 * Jackson reads the "photos" array into a list of Photo objects. getPhotoList hands out that same
 * list, not a copy, and returns null if the answer had no "photos" key.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * All photos of one voting, in the order the server sends them.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PhotoList {
    @JsonProperty("photos")
    private List<Photo> photoList;

    public List<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }
}
