/*
 * Configures the RoboSpice service that runs the app's network requests. createCacheManager
 * decides how request results are cached, and createRestTemplate builds the Spring RestTemplate
 * the requests use for their HTTP calls. RoboSpice calls both itself; the app never calls them.
 */
package pl.melvodex.android.backend.service;

import android.app.Application;

import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.jackson2.Jackson2ObjectPersisterFactory;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the app's RoboSpice requests. Results are cached as JSON files.
 */
public class MelvoDexSpiceService extends SpringAndroidSpiceService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // This Jackson factory is the only persister added, so every result type that is cached
        // must be one Jackson can write and read back.
        cacheManager.addPersister(new Jackson2ObjectPersisterFactory(application));
        return cacheManager;
    }

    /**
     * Request and response bodies are JSON; the String and form converters are added as in
     * BaseUploadProcessor.
     */
    @Override
    public RestTemplate createRestTemplate() {
        // HttpComponentsClientHttpRequestFactory sends the requests through Apache HttpClient.
        RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
        // The converters are appended to the template's list, and Spring uses the first converter
        // in that list that can handle the body's type and media type.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        return restTemplate;
    }
}
