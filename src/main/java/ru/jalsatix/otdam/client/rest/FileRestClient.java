/*
 * Declares the photo upload endpoint for the AndroidAnnotations Spring REST support; the
 * annotation fixes the root URL, the three converters and ErrorInterceptor, and FileRestClient_
 * implements it. RestClientHeaders adds the header, cookie and authentication setters.
 */
package ru.jalsatix.otdam.client.rest;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientHeaders;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;

import ru.jalsatix.otdam.client.service.ErrorInterceptor;

/**
 * Photo upload as a multipart form; the server answers with the stored file's id as text.
 */
@Rest(rootUrl = "http://otdam.example/rest",
        converters = {FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class},
        interceptors = ErrorInterceptor.class)
public interface FileRestClient extends RestClientHeaders {

    // FormHttpMessageConverter writes the map as a multipart body; the reply is read as a String.
    @Post("/file/upload")
    String uploadPhoto(@Body MultiValueMap<String, Object> parts);
}
