package ru.jalsatix.otdam.client.service;

import android.content.Context;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StringUtils;

/**
 * Turns any response carrying the error-code header into an exception, whatever its HTTP status,
 * before callers see the body.
 */
@EBean
public class ErrorInterceptor implements ClientHttpRequestInterceptor{

    private static String ERROR_HEADER_NAME = "X-Application-Error-Code";

    @RootContext
    Context context;

    @Override
    public  ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException
    {

        final ClientHttpResponse response = execution.execute(request, body);
        final HttpHeaders httpHeaders = response.getHeaders();
        if (httpHeaders.containsKey(ERROR_HEADER_NAME))
        {
            // Header values are joined by a blank line, so only a single value can match a
            // UserReadableException.Cause name in RestService.showError. An
            // IllegalArgumentException is not a RestClientException, so the retry loops stop on
            // it. The response is closed first, as no caller reads it.
            response.close();
            throw new IllegalArgumentException(StringUtils.collectionToDelimitedString(httpHeaders.get(ERROR_HEADER_NAME), "\n\n"));
        }
        return response;
    }
}
