/*
 * Plain entity for one row of the PHOTO table, read and written by PhotoDao. The fields are boxed,
 * so null stands for a NULL column. A null id lets SQLite assign the key on insert.
 */
package pl.melvodex.android.backend.data.model.database;

/**
 * Entity mapped to table PHOTO.
 */
public class Photo {

    private Long id;
    /**
     * Links the photo to a Vote row; Vote.getPhotoList selects photos by this value.
     */
    private Long votingID;
    private Boolean fromCamera;
    private String uri;

    public Photo() {
    }

    public Photo(Long id, Long votingID, Boolean fromCamera, String uri) {
        this.id = id;
        this.votingID = votingID;
        this.fromCamera = fromCamera;
        this.uri = uri;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVotingID() {
        return votingID;
    }

    public void setVotingID(Long votingID) {
        this.votingID = votingID;
    }

    public Boolean getFromCamera() {
        return fromCamera;
    }

    public void setFromCamera(Boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
