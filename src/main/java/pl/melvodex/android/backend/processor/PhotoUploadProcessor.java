/*
 * Uploads a local image file as a multipart POST and maps the response body to
 * UploadPhotoResponseApi. The URI string is reduced to its path and wrapped as a file resource
 * under the form field "image". It is sent through the shared RestTemplate with the base class's
 * multipart headers, and the parsed body is returned.
 */
package pl.melvodex.android.backend.processor;

import android.net.Uri;
import android.util.Log;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.UploadPhotoResponseApi;

public class PhotoUploadProcessor extends BaseUploadProcessor {

    public static final String TAG = "PhotoUploadProcessor";
    /**
     * The upload path from AppConfig with "/upload" appended, fixed when the class loads.
     */
    protected static final String API_UPLOAD_PATH = AppConfig.API_UPLOAD_PATH + "/upload";

    public UploadPhotoResponseApi uploadPhoto(String photoURI) {
        // Only the path part of the URI is kept, so it must name a file readable from the local
        // filesystem.
        FileSystemResource image = new FileSystemResource(Uri.parse(photoURI).getPath());

        MultiValueMap<String, Resource> map= new LinkedMultiValueMap<String, Resource>();
        map.add("image", image);
        HttpEntity<MultiValueMap<String, Resource>> request = new HttpEntity<MultiValueMap<String, Resource>>(map, getRequestHeaders());
        Log.d("ABC", "request " + request);

        // With the default error handler, a 4xx or 5xx status makes exchange throw rather than
        // return a body.
        ResponseEntity<UploadPhotoResponseApi> httpResponse =
                getRestTemplate().exchange(API_UPLOAD_PATH, HttpMethod.POST, request, UploadPhotoResponseApi.class);

        return httpResponse.getBody();
    }
}
