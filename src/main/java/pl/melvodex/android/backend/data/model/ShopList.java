/*
 * Wraps the "shops" array of the answer. getShopList returns the list Jackson built: null if the
 * key is absent, and empty if the array is empty.
 */
package pl.melvodex.android.backend.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The stores found near a location; the RoboSpice result of GetShopMarkersRequest.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ShopList {
    @JsonProperty("shops")
    private List<Shop> shopList;

    public List<Shop> getShopList() {
        return shopList;
    }

    public void setShopList(List<Shop> shopList) {
        this.shopList = shopList;
    }
}
