/*
 * Jackson fills one store from the "name", "lat" and "lng" keys of the answer.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One store near a location: its name and position.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Shop {
    @JsonProperty("name")
    private String name;
    /**
     * Degrees held as plain doubles. A store missing "lat" or "lng" gets 0.0, which is a real
     * position and not a sign of absence.
     */
    @JsonProperty("lat")
    private double latitude;
    @JsonProperty("lng")
    private double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
