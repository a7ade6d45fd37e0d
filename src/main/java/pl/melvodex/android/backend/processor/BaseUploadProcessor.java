/*
 * Gives subclasses one lazily built RestTemplate, shared across the process, and multipart
 * form-data request headers. The template is created on the first call to getRestTemplate, under
 * the class lock. It uses an HttpComponents request factory and three added message converters.
 */
package pl.melvodex.android.backend.processor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class BaseUploadProcessor {
    private static RestTemplate restTemplate;

    public static synchronized RestTemplate getRestTemplate() {
        // Because the method is synchronized, the null check and the creation run as one step.
        // Concurrent first callers therefore all receive the same instance.
        if(restTemplate==null) {
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            // Timeouts are in milliseconds: 30 seconds to connect and 10 seconds to read.
            requestFactory.setConnectTimeout(30000);
            requestFactory.setReadTimeout(10000);

            restTemplate = new RestTemplate(requestFactory);

            // This must run after the assignment above, since it reads the static field.
            setupMappingMessageConverter();
        }
        return restTemplate;
    }

    private static void setupMappingMessageConverter() {
        // These converters are appended after the defaults. RestTemplate uses the first converter
        // that accepts a type, so the defaults take precedence.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    }

    protected HttpHeaders getRequestHeaders() {
        // A fresh header object is built on each call, so callers may change it without affecting
        // other requests.
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(new MediaType("multipart", "form-data"));
        return requestHeaders;
    }
}
