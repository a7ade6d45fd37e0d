/*
 * Write-side voting fields that Jackson serializes as the nested object of a create or update
 * request. Setters fill it, and toString lists every field for logging.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The "voting" part of VoteCreatorWrapper, sent when a voting is created or updated.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VoteCreator {
    @JsonProperty("description")
    private String voteDescription;
    /**
     * Sent as the bare int the caller sets; nothing here checks its range or meaning.
     */
    @JsonProperty("visibility")
    private int voteVisibility;
    /**
     * A primitive, so a VoteCreator built without calling setVoteActive sends false.
     */
    @JsonProperty("active")
    private boolean voteActive;
    @JsonProperty("location")
    private String voteLocation;
    @JsonProperty("fb_feed_id")
    private String voteFBfeedId;
    /**
     * Sent as a UTC string, e.g. "2014-05-06T10:00:00Z", whatever the converter's date settings.
     */
    @JsonProperty("end_time")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC", locale = "en")
    private Date voteEndTime;

    public void setVoteDescription(String voteDescription) {
        this.voteDescription = voteDescription;
    }

    public void setVoteVisibility(int voteVisibility) {
        this.voteVisibility = voteVisibility;
    }

    public void setVoteActive(boolean voteActive) {
        this.voteActive = voteActive;
    }

    public void setVoteLocation(String voteLocation) {
        this.voteLocation = voteLocation;
    }

    public void setVoteFBfeedId(String voteFBfeedId) {
        this.voteFBfeedId = voteFBfeedId;
    }

    /**
     * Stores the caller's Date object itself, so changing that Date later changes what is
     * serialized. The format converts the instant to UTC before writing the literal Z. For
     * example, 12:00 in a UTC+2 zone goes out as 10:00Z.
     */
    public void setVoteEndTime(Date voteEndTime) {
        this.voteEndTime = voteEndTime;
    }

    @Override
    public String toString() {
        return "VoteCreator{" +
                "voteDescription='" + voteDescription + '\'' +
                ", voteVisibility=" + voteVisibility +
                ", voteActive=" + voteActive +
                ", voteLocation='" + voteLocation + '\'' +
                ", voteFBfeedId='" + voteFBfeedId + '\'' +
                ", voteEndTime=" + voteEndTime +
                '}';
    }
}
