/*
 * Photo of a voting, used in both directions. It is written with only the URL fields set when a
 * photo is added, and read back with its id, vote total and individual votes. Absent keys leave
 * the id and count at 0 and the URLs and votes array at null.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One photo of a voting: sent (URLs only) when a photo is added, read back with its votes. Unknown
 * keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Photo {
    @JsonProperty("id")
    private int photoId;
    @JsonProperty("large_url")
    private String largeURL;
    @JsonProperty("medium_url")
    private String mediumURL;
    @JsonProperty("small_url")
    private String smallURL;
    /**
     * Taken from the server as given; nothing here derives it from the votePhoto array.
     */
    @JsonProperty("votes_count")
    private long votesCount;
    /**
     * Every vote cast on this photo.
     */
    @JsonProperty("votes")
    private VotePhoto[] votePhoto;

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public String getLargeURL() {
        return largeURL;
    }

    public void setLargeURL(String largeURL) {
        this.largeURL = largeURL;
    }

    public String getMediumURL() {
        return mediumURL;
    }

    public void setMediumURL(String mediumURL) {
        this.mediumURL = mediumURL;
    }

    public String getSmallURL() {
        return smallURL;
    }

    public void setSmallURL(String smallURL) {
        this.smallURL = smallURL;
    }

    public long getVotesCount() {
        return votesCount;
    }

    public void setVotesCount(long votesCount) {
        this.votesCount = votesCount;
    }

    /**
     * Returns the array field itself rather than a copy, so changes a caller makes show in this
     * object. It is null when the JSON had no "votes" key.
     */
    public VotePhoto[] getVotePhoto() {
        return votePhoto;
    }

    public void setVotePhoto(VotePhoto[] votePhoto) {
        this.votePhoto = votePhoto;
    }
}
