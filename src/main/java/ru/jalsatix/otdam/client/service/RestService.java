/*
 * Wraps three REST clients behind the interfaces they implement, giving each endpoint call a
 * guarded form. Each endpoint method checks the active network, then calls a private overload of
 * the same name with an attempt number. That overload waits a random backoff, calls the client,
 * and on a RestClientException calls itself with the next number until a per-call limit runs out.
 * Each failed attempt shows a toast, the final failure is also logged, and the caller gets null or
 * false rather than an exception. Person and place lookups go through two bounded
 * least-recently-used maps shared by all callers.
 */
package ru.jalsatix.otdam.client.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.springframework.http.HttpAuthentication;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.rest.FileRestClient;
import ru.jalsatix.otdam.client.rest.RestClient;
import ru.jalsatix.otdam.client.rest.SecureRestClient;
import ru.jalsatix.otdam.model.AuthDTO;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.NotifyMessageDTO;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;
import ru.jalsatix.otdam.model.TagsRequestDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;
import ru.jalsatix.otdam.model.exception.UserReadableException;

/**
 * Singleton scope means one instance, and so one pair of caches and one Random, serves the whole
 * app; the RestService_ subclass fills the injected fields.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RestService implements RestClient, SecureRestClient, FileRestClient {

    private static String TAG = RestService.class.getName();

    /**
     * A retry happens while attemptNumber <= limit, so a limit of 3 allows attempts 0 to 4, five
     * calls in all, and the limit of 2 allows four calls. VERY_IMPORTANT and IMPORTANT are both 3,
     * so the two groups behave alike.
     */
    private static int VERY_IMPORTANT_ATTEMPTS = 3;
    private static int IMPORTANT_ATTEMPTS = 3;
    private static int NOT_IMPORTANT_ATTEMPTS= 2;

    private final int PERSON_MAX_CAPACITY_CACHE_SIZE = 100;
    private final int PLACE_MAX_CAPACITY_CACHE_SIZE = 100;

    /**
     * Application context, set by RestService_, used to build toasts and resolve the string
     * resource of an error cause.
     */
    @RootContext
    Context context;

    /**
     * Read by isConnected, which each endpoint method calls first.
     */
    @SystemService
    ConnectivityManager connectivityManager;

    /**
     * Serves tags, tile batches and persons.
     */
    @org.androidannotations.rest.spring.annotations.RestService
    RestClient restClient;

    /**
     * Serves device, place and message calls.
     */
    @org.androidannotations.rest.spring.annotations.RestService
    SecureRestClient secureRestClient;

    /**
     * Serves photo uploads, and is the only client the cookie, header and auth setters below
     * reach.
     */
    @org.androidannotations.rest.spring.annotations.RestService
    FileRestClient fileRestClient;

    @StringRes(R.string.no_connection)
    String noConnectionMessage;

    /**
     * Shown when an exception message names no known cause.
     */
    @StringRes(R.string.server_error)
    String serverErrorMessage;

    private final Random rnd = new Random();

    /**
     * Access-ordered map (third constructor argument true), so each get or put moves an id to the
     * end and removeEldestEntry drops the least recently used one: with 100 entries, adding a
     * 101st id removes the id touched longest ago. Entries leave only through this eviction.
     */
    private volatile Map<Long, PersonDTO> personCache = new LinkedHashMap<Long, PersonDTO>(PERSON_MAX_CAPACITY_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, PersonDTO> eldest)  {
            return size() > PERSON_MAX_CAPACITY_CACHE_SIZE;
        }
    };

    /**
     * Same bounded scheme as personCache, keyed by the id in a place request's payload; getPlace
     * also uses it as its lock.
     */
    private final Map<Long, PlaceDTO> placeCache = new LinkedHashMap<Long, PlaceDTO>(PLACE_MAX_CAPACITY_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, PlaceDTO> eldest)  {
            return size() > PLACE_MAX_CAPACITY_CACHE_SIZE;
        }
    };

    /**
     * Returns the tag list, or null when offline, interrupted during backoff, or out of attempts.
     */
    @Override
    public List<String> askTags(final TagsRequestDTO tagsRequestDTO){
        List<String> result = null;

        if (!isConnected()) {
            showNoConnectionError();
        } else {
            try{
                // Attempt 0 starts without waiting; later attempts sleep first.
                result = askTags(tagsRequestDTO, 0);
            } catch (InterruptedException e){
                // InterruptedException can only come from a backoff sleep before a retry, and it
                // propagates up through every recursive level to here, where it gets both a toast
                // and a log entry.
                showError(e);
                logError(e);
            }
        }

        return result;
    }

    /**
     * The retry step every private overload below repeats: the attempt number picks the backoff,
     * and a RestClientException while attemptNumber <= the limit leads to one more call with
     * attemptNumber + 1. Recursion depth equals the number of calls, at most four for this limit.
     */
    private List<String> askTags(final TagsRequestDTO tagsRequestDTO, final int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        List<String> result;
        try{
            result = restClient.askTags(tagsRequestDTO);
        } catch (Exception e){
            // The toast is raised for each failed attempt, so a call that fails four times shows
            // four toasts.
            showError(e);

            // With NOT_IMPORTANT_ATTEMPTS = 2, failures at attempts 0, 1 and 2 retry, and a
            // failure at attempt 3 ends the chain.
            boolean canTryAgain = attemptNumber <= NOT_IMPORTANT_ATTEMPTS;
            if (canTryAgain && e instanceof RestClientException) {
                result = askTags(tagsRequestDTO, attemptNumber+1);
            } else {
                result = null;
                // Only the final failure is logged, giving one report per call.
                logError(e);
            }
        }
        return result;
    }

    /**
     * Returns the tile batch, or null when offline, interrupted, or out of attempts; an
     * interruption here is toasted but not logged.
     */
    @Override
    public TileBatchDTO askTiles(final TileBatchDTO requestTileBatch) {
        TileBatchDTO result = null;

        if (isConnected()) {
            try{
                result = askTiles(requestTileBatch, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    /**
     * Same retry step as askTags under NOT_IMPORTANT_ATTEMPTS: at most four calls, with backoff
     * bounds of 2, 4 and 8 seconds between them.
     */
    private TileBatchDTO askTiles(final TileBatchDTO requestTileBatch, final int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        TileBatchDTO result;
        try{
            result = restClient.askTiles(requestTileBatch);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= NOT_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = askTiles(requestTileBatch, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }


    /**
     * Same flow as askTiles, against the lightweight-tile endpoint of restClient.
     */
    @Override
    public TileBatchDTO askLightweightTiles(final TileBatchDTO requestTileBatch) {
        TileBatchDTO result = null;

        if (isConnected()) {
            try{
                result = askLightweightTiles(requestTileBatch, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private TileBatchDTO askLightweightTiles(final TileBatchDTO requestTileBatch, final int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        TileBatchDTO result;
        try{
            result = restClient.askLightweightTiles(requestTileBatch);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= NOT_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = askLightweightTiles(requestTileBatch, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }

    /**
     * A missing network alone does not stop this call: it is skipped only when offline and the
     * device has no registration id, and then the input object is returned as is.
     */
    @Override
    public DeviceDTO updateDevice(DeviceDTO deviceDTO) {
        DeviceDTO result = deviceDTO;

        // Connected means a remote call; offline with a regId still makes the remote call after
        // isConnected has shown its toast; offline without a regId makes none. deviceDTO is
        // dereferenced only when offline.
        if (!isConnected() && deviceDTO.getRegId() == null) {
        } else{
            try{
                result = updateDevice(deviceDTO,0);
            } catch (InterruptedException e){
                showError(e);
                // An interruption yields null rather than the input object.
                result = null;
            }
        }

        return result;
    }

    /**
     * Uses IMPORTANT_ATTEMPTS (3), so up to five calls with backoff bounds of 2, 4, 8 and 16
     * seconds.
     */
    private DeviceDTO updateDevice(DeviceDTO deviceDTO, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        DeviceDTO result;
        try{
            result = secureRestClient.updateDevice(deviceDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = updateDevice(deviceDTO, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }

    /**
     * False when offline, interrupted or out of attempts; otherwise whatever Boolean the server
     * returns.
     */
    @Override
    public Boolean putPlace(RequestDTO<PlaceDTO> requestDTO) {
        Boolean result = false;

        if (!isConnected()) {
        } else {
            try{
                result = putPlace(requestDTO, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private Boolean putPlace(RequestDTO<PlaceDTO> requestDTO, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        Boolean result;
        try{
            result = secureRestClient.putPlace(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = putPlace(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = false;
            }
        }
        return result;
    }

    /**
     * The cache is consulted only after the network check passes, so an offline call returns null
     * even for a cached place.
     */
    @Override
    public PlaceDTO getPlace(RequestDTO<PlaceDTO> requestDTO) {
        PlaceDTO result = null;

        if (!isConnected()) {
        } else {
            try{
                // requestDTO and its payload must be non-null; the payload id is the cache key,
                // and the rest of the request is sent only on a miss.
                final Long placeId = requestDTO.getPayload().getId();
                // Double-checked miss: the unlocked test skips the lock on a hit, and the locked
                // test stops two threads fetching the same id. The fetch, retries included, runs
                // while holding the lock, so other getPlace calls wait for it.
                if (!placeCache.containsKey(placeId)) {
                    synchronized (placeCache) {
                        if (!placeCache.containsKey(placeId)) {
                            final PlaceDTO place = getPlace(requestDTO,0);
                            // A failed fetch leaves no entry, so the next call for this id goes to
                            // the server again.
                            if (place!=null) {
                                // May evict the least recently used place when this is the 101st
                                // entry.
                                placeCache.put(placeId, place);
                            }
                        }
                    }
                }

                // get reorders the access-ordered map, so it takes the lock as put does.
                synchronized (placeCache) {
                    result = placeCache.get(placeId);
                }
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private PlaceDTO getPlace(RequestDTO<PlaceDTO> requestDTO, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        PlaceDTO result;
        try{
            result = secureRestClient.getPlace(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= VERY_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = getPlace(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }

    /**
     * False when offline, interrupted or out of attempts.
     */
    @Override
    public Boolean removePlace(RequestDTO<PlaceDTO> requestDTO) {
        Boolean result = false;

        if (!isConnected()) {
        } else {
            try{
                result = removePlace(requestDTO, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private Boolean removePlace(RequestDTO<PlaceDTO> requestDTO, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        Boolean result;
        try{
            result = secureRestClient.removePlace(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = removePlace(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the server's DeviceDTO, or null when offline, interrupted or out of attempts.
     */
    @Override
    public DeviceDTO authDevice(RequestDTO<AuthDTO> requestDTO) {
        DeviceDTO result = null;

        if (isConnected()){
            try{
                result = authDevice(requestDTO,0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private DeviceDTO authDevice(RequestDTO<AuthDTO> requestDTO, int attemptNumber) throws InterruptedException {
        DeviceDTO result;
        sleep(attemptNumber);
        try{
            result = secureRestClient.authDevice(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = authDevice(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the Long the server sends, or null on any failure path.
     */
    @Override
    public Long putMessage(RequestDTO<MessageDTO> requestDTO) {
        Long result = null;

        if (isConnected()){
            try{
                result = putMessage(requestDTO, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private Long putMessage(RequestDTO<MessageDTO> requestDTO, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        Long result;
        try{
            result = secureRestClient.putMessage(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= VERY_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = putMessage(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }

    @Override
    public MessageDTO getMessage(RequestDTO<MessageDTO> requestDTO) {
        MessageDTO result = null;

        if (isConnected()){
            try{
                result = getMessage(requestDTO,0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private MessageDTO getMessage(RequestDTO<MessageDTO> requestDTO, int attemptNumber) throws InterruptedException {
        MessageDTO result;
        sleep(attemptNumber);
        try{
            result = secureRestClient.getMessage(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= VERY_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = getMessage(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }

    /**
     * Null, not an empty list, on every failure path, so callers must check for it.
     */
    @Override
    public List<MessageDTO> getMessageHistory(RequestDTO<MessageDTO> requestDTO) {
        List<MessageDTO> result = null;

        if (isConnected()){
            try{
                result = getMessageHistory(requestDTO,0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private List<MessageDTO> getMessageHistory(RequestDTO<MessageDTO> requestDTO, int attemptNumber) throws InterruptedException {
        List<MessageDTO> result;
        sleep(attemptNumber);
        try{
            result = secureRestClient.getMessageHistory(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= VERY_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = getMessageHistory(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }


    /**
     * Same cache scheme as getPlace, keyed by the id argument and backed by restClient: the fetch
     * runs under the cache lock, offline calls return null even for cached persons, and a failed
     * fetch is not cached.
     */
    @Override
    public PersonDTO getPerson(Long id) {
        PersonDTO result = null;

        if (!isConnected()) {
        } else {
            try{
                if (!personCache.containsKey(id)) {
                    synchronized (personCache) {
                        if (!personCache.containsKey(id)) {
                            final PersonDTO person = getPerson(id,0);
                            if (person!=null) {
                                personCache.put(id, person);
                            }
                        }
                    }
                }

                // Locked read for the same reason as in getPlace.
                synchronized (personCache) {
                    result = personCache.get(id);
                }
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    /**
     * Persons use NOT_IMPORTANT_ATTEMPTS, so at most four calls.
     */
    private PersonDTO getPerson(Long id, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        PersonDTO result;
        try{
            result = restClient.getPerson(id);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= NOT_IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = getPerson(id, attemptNumber+1);
            } else {
                logError(e);
                result = null;
            }
        }
        return result;
    }


    @Override
    public Boolean notifyMessageRead(RequestDTO<NotifyMessageDTO> requestDTO) {
        Boolean result = false;

        if (!isConnected()) {
        } else {
            try{
                result = notifyMessageRead(requestDTO, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }

    private Boolean notifyMessageRead(RequestDTO<NotifyMessageDTO> requestDTO, int attemptNumber) throws InterruptedException {
        sleep(attemptNumber);
        Boolean result;
        try{
            result = secureRestClient.notifyMessageRead(requestDTO);
        } catch (Exception e){
            boolean canTryAgain = attemptNumber <= IMPORTANT_ATTEMPTS;
            showError(e);

            if (canTryAgain && e instanceof RestClientException) {
                result = notifyMessageRead(requestDTO, attemptNumber+1);
            } else {
                logError(e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Sends the same multipart map on every attempt; null when offline, interrupted or out of
     * attempts.
     */
    @Override
    public String uploadPhoto(MultiValueMap<String, Object> parts) {
        String result = null;

        if (isConnected()) {
            try{
                result = uploadPhoto(parts, 0);
            } catch (InterruptedException e){
                showError(e);
            }
        }

        return result;
    }


    private String uploadPhoto(MultiValueMap<String, Object> parts, int attemptNumber) throws InterruptedException {
        String result;
        sleep(attemptNumber);
        try{
            result = fileRestClient.uploadPhoto(parts);
        } catch (Exception e){
            showError(e);

            boolean canTryAgain = attemptNumber <= NOT_IMPORTANT_ATTEMPTS;
            if (canTryAgain && e instanceof RestClientException) {
                result = uploadPhoto(parts, attemptNumber+1);
            } else {
                result = null;
                logError(e);
            }
        }
        return result;
    }

    /**
     * The exception message is read as a UserReadableException.Cause constant name. Any other
     * message, or none, falls through to a log line and the generic server-error toast.
     */
    @UiThread
    void showError(Exception e){
        try{
            final UserReadableException.Cause cause =UserReadableException.Cause.valueOf(e.getMessage());
            // The cause supplies a string resource id, resolved through the application context.
            Toast.makeText(context, context.getString(cause.getStringResource()), Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException | NullPointerException ex) {
            // Logs with the original exception e rather than ex, so the stack trace is the failed
            // call's.
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(context, serverErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only when a retry chain gives up, or on an interruption in askTags, so each failed
     * call yields one log line and one non-fatal Crashlytics report.
     */
    private void logError(Exception e) {
        Log.e(TAG, e.getMessage(), e);
        Crashlytics.logException(e);
    }

    /**
     * RestService_ overrides this to run on the main thread, so background callers can raise
     * toasts.
     */
    @UiThread
    void showNoConnectionError(){
        Toast.makeText(context, noConnectionMessage, Toast.LENGTH_SHORT).show();
    }

    // Random backoff whose upper bound doubles with each retry
    private void sleep(final int attemptNumber) throws InterruptedException {
        // No wait for attempt 0. Otherwise the wait is uniform in [0, 2^n × 1000) ms: attempt 1
        // waits up to 1999 ms, 2 up to 3999, 3 up to 7999, 4 up to 15999.
        if (attemptNumber>0){
            final Double delay = Math.pow(2,attemptNumber)*1000;
            Thread.sleep(rnd.nextInt(delay.intValue()));
        }
    }
    /**
     * Returns whether an active network is connected, and shows the no-connection toast as a side
     * effect when it is not.
     */
    private boolean isConnected(){
        boolean isConnected;
        // Null when there is no active network.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if(activeNetwork != null && activeNetwork.isConnected()) {
            isConnected = true;
        } else {
            isConnected = false;
            showNoConnectionError();
        }
        return isConnected;
    }

    /**
     * These accessors pass straight through to fileRestClient; restClient and secureRestClient are
     * not touched.
     */
    @Override
    public String getCookie(String name) {
        return fileRestClient.getCookie(name);
    }

    @Override
    public void setCookie(String name, String value) {
        fileRestClient.setCookie(name, value);
    }

    @Override
    public String getHeader(String name) {
        return fileRestClient.getHeader(name);
    }

    @Override
    public void setHeader(String name, String value) {
        fileRestClient.setHeader(name, value);
    }

    @Override
    public void setAuthentication(HttpAuthentication authentication) {
        fileRestClient.setAuthentication(authentication);
    }

    @Override
    public void setHttpBasicAuth(String username, String password) {
        fileRestClient.setHttpBasicAuth(username, password);
    }

    @Override
    public void setBearerAuth(String token) {
        fileRestClient.setBearerAuth(token);
    }
}
