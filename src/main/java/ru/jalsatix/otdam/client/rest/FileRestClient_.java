/*
 * Each call follows one path: the constructor fixes the root URL and a RestTemplate whose
 * converter and interceptor lists are replaced, the RestClientHeaders setters fill per-instance
 * maps and an authentication field, and entity_ copies that state into fresh headers before
 * exchange posts the body. Settings therefore stay on the instance and apply to every later upload
 * until overwritten.
 */
package ru.jalsatix.otdam.client.rest;

import android.content.Context;

import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.jalsatix.otdam.client.service.ErrorInterceptor_;

/**
 * Implements FileRestClient with a RestTemplate: form, string and Gson converters, ErrorInterceptor_
 * as interceptor, and the headers, cookies and authentication set through RestClientHeaders sent
 * with each request.
 */
public final class FileRestClient_
    implements FileRestClient
{

    private Context context_;
    private String rootUrl;
    private RestTemplate restTemplate;
    private final HashMap<String, String> availableHeaders = new HashMap<String, String>();
    private final HashMap<String, String> availableCookies = new HashMap<String, String>();
    private HttpAuthentication authentication;

    public FileRestClient_(Context context) {
        context_ = context;
        // The system property named in RestClient_ overrides the default URL; it is read once
        // here, so a later change does not reach this instance.
        rootUrl = System.getProperty(RestClient_.ROOT_URL_PROPERTY, "http://otdam.example/rest");
        restTemplate = new RestTemplate();
        // Clearing first drops RestTemplate's default converters, so only these three are tried,
        // in this order.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        // A fresh list replaces the template's interceptors, leaving ErrorInterceptor_ as the only
        // one on every request.
        restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
        restTemplate.getInterceptors().add(ErrorInterceptor_.getInstance_(context_));
    }

    /**
     * Builds new headers per call: each stored header, then one Cookie header, then Authorization
     * from the authentication object; for example, cookies a=1 and b=2 give "a=1;b=2;", in HashMap
     * order.
     */
    private <T> HttpEntity<T> entity_(T body) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (Map.Entry<String, String> header : availableHeaders.entrySet()) {
            httpHeaders.set(header.getKey(), header.getValue());
        }
        if (!availableCookies.isEmpty()) {
            StringBuilder cookies = new StringBuilder();
            for (Map.Entry<String, String> cookie : availableCookies.entrySet()) {
                cookies.append(cookie.getKey()).append('=').append(cookie.getValue()).append(';');
            }
            // Replaces any Cookie entry copied from the header map.
            httpHeaders.set("Cookie", cookies.toString());
        }
        if (authentication != null) {
            // Runs after the header loop, so an authentication object wins over a Bearer header
            // from setBearerAuth.
            httpHeaders.setAuthorization(authentication);
        }
        return new HttpEntity<T>(body, httpHeaders);
    }

    @Override
    public String uploadPhoto(MultiValueMap<String, Object> parts) {
        // The body is the server's text answer, the stored file's id.
        return restTemplate.exchange(rootUrl.concat("/file/upload"), HttpMethod.POST, entity_(parts), String.class).getBody();
    }

    @Override
    public String getCookie(String name) {
        return availableCookies.get(name);
    }

    @Override
    public void setCookie(String name, String value) {
        // Setting the same name again replaces its value.
        availableCookies.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        return availableHeaders.get(name);
    }

    @Override
    public void setHeader(String name, String value) {
        availableHeaders.put(name, value);
    }

    @Override
    public void setAuthentication(HttpAuthentication authentication) {
        this.authentication = authentication;
    }

    @Override
    public void setHttpBasicAuth(String username, String password) {
        // Replaces any authentication object set before.
        authentication = new HttpBasicAuthentication(username, password);
    }

    @Override
    public void setBearerAuth(String token) {
        // Stored as a plain header, so entity_ overrides it when an authentication object is also
        // set.
        availableHeaders.put("Authorization", "Bearer " + token);
    }

}
