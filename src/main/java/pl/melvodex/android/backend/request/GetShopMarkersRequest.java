/*
 * Builds the store-search URL from the API token, the distance and the location. It reads the
 * server's JSON array as Shop[] and returns it wrapped in a ShopList. createHash derives a cache
 * key from the same three search values.
 */
package pl.melvodex.android.backend.request;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Arrays;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.Shop;
import pl.melvodex.android.backend.data.model.ShopList;

/**
 * Fetches the stores within the given distance of a location from the server.
 */
public class GetShopMarkersRequest extends SpringAndroidSpiceRequest<ShopList> {

    private static final String GET_SHOP_MARKERS_URL = AppConfig.API_BASE_PATH + "api/v1/stores.json?token=%s&distance=%s&lat=%s&lng=%s";

    private int distance;
    private double latitude;
    private double longitude;

    /**
     * Creates a new request for the given location and distance.
     */
    public GetShopMarkersRequest(double latitude, double longitude, int distance) {
        super(ShopList.class);
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    @Override
    public ShopList loadDataFromNetwork() throws Exception {

        // The arguments follow the placeholder order: token, distance, lat, lng. The doubles print
        // through Double.toString. For example, 52.23, 21.01 and distance 5 give
        // "distance=5&lat=52.23&lng=21.01".
        String url = String.format(GET_SHOP_MARKERS_URL, AppConfig.API_TOKEN, distance, latitude, longitude);

        Log.d("QWERTY", "URL: " + url);

        // A null body would make Arrays.asList throw, while an empty array gives an empty list.
        Shop[] shopArray = getRestTemplate().getForObject(url, Shop[].class);
        ShopList shops = new ShopList();
        shops.setShopList(Arrays.asList(shopArray));

        return shops;

    }

    /**
     * Returns Cache key (for caching result)
     */
    public int createHash() {

        // The values are joined without separators. For example, 52.23, 21.01 and 5 give
        // "shops52.2321.015", so any change in location or distance changes the string.
        String url = "shops" + latitude + longitude + distance;

        return url.hashCode();
    }
}
