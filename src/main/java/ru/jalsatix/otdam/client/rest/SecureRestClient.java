/*
 * Declares the device-bound endpoints: device update and authentication, storing, reading and
 * removing places, and sending, fetching, listing and marking messages read. Every call except
 * updateDevice wraps its payload in a RequestDTO; SecureRestClient_ implements them all over the
 * shared root URL.
 */
package ru.jalsatix.otdam.client.rest;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientHeaders;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

import java.util.List;

import ru.jalsatix.otdam.client.service.ErrorInterceptor;
import ru.jalsatix.otdam.model.AuthDTO;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.NotifyMessageDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

/**
 * Calls made on behalf of a registered device, which the server checks by id and pass code.
 */
@Rest(rootUrl = "http://otdam.example/rest",
        converters = {FormHttpMessageConverter.class, StringHttpMessageConverter.class, GsonHttpMessageConverter.class},
        interceptors = ErrorInterceptor.class)
public interface SecureRestClient extends RestClientHeaders {

    // Posts the DeviceDTO unwrapped and reads back the device the server returns.
    @Post("/device/update")
    DeviceDTO updateDevice(@Body DeviceDTO deviceDTO);

    // The payload is an AuthDTO; the answer is a DeviceDTO.
    @Post("/device/auth")
    DeviceDTO authDevice(@Body RequestDTO<AuthDTO> requestDTO);

    // The Boolean answer is read from the body.
    @Post("/place/put")
    Boolean putPlace(@Body RequestDTO<PlaceDTO> requestDTO);

    @Post("/place/get")
    PlaceDTO getPlace(@Body RequestDTO<PlaceDTO> requestDTO);

    // Identifies the place through the PlaceDTO payload; answers with a Boolean.
    @Post("/place/remove")
    Boolean removePlace(@Body RequestDTO<PlaceDTO> requestDTO);

    // Answers with a Long read from the body.
    @Post("/message/put")
    Long putMessage(@Body RequestDTO<MessageDTO> requestDTO);

    // Takes a MessageDTO payload and returns the full message.
    @Post("/message/get")
    MessageDTO getMessage(@Body RequestDTO<MessageDTO> requestDTO);

    // Returns the list the server sends for the given MessageDTO payload.
    @Post("/message/history")
    List<MessageDTO> getMessageHistory(@Body RequestDTO<MessageDTO> requestDTO);

    // The payload is a NotifyMessageDTO; answers with a Boolean.
    @Post("/message/read")
    Boolean notifyMessageRead(@Body RequestDTO<NotifyMessageDTO> requestDTO);
}
