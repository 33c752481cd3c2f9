/*
 * Declares the endpoints that send no device: tag suggestions, tile batches for the map, a lighter
 * tile variant and person lookup by id. RestClient_ turns each annotated method into a
 * RestTemplate exchange under the shared root URL.
 */
package ru.jalsatix.otdam.client.rest;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientHeaders;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

import java.util.List;

import ru.jalsatix.otdam.client.service.ErrorInterceptor;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.TagsRequestDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;

/**
 * Calls that need no registered device.
 */
@Rest(rootUrl = "http://otdam.example/rest",
        converters = {FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class},
        interceptors = ErrorInterceptor.class)
public interface RestClient extends RestClientHeaders {

    // Posts the tags request and reads back a list of tag strings.
    @Post("/tags/ask")
    List<String> askTags(@Body TagsRequestDTO tagsRequestDTO);

    @Post("/tiles/ask")
    TileBatchDTO askTiles(@Body TileBatchDTO requestTileBatch);

    // Takes and returns the same TileBatchDTO type as askTiles, on its own path.
    @Post("/tiles/askLightweight")
    TileBatchDTO askLightweightTiles(@Body TileBatchDTO requestTileBatch);

    // The {id} placeholder is filled from the id parameter by name.
    @Get("/person/get/{id}")
    PersonDTO getPerson(@Path Long id);
}
