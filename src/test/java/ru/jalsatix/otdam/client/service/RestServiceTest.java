/*
 * Exercises RestService_ against three backends: the usual server, a local HttpServer that fails
 * on purpose, and no network. Each call returns null on failure and reports the reason as a toast
 * on the main looper. For that reason toast() idles the looper before reading the latest one. The
 * random source is pinned to zero first, and the last test shows that found persons and places are
 * cached while misses are not.
 */
package ru.jalsatix.otdam.client.service;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.rest.RestClient_;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;
import ru.jalsatix.otdam.model.TagsRequestDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RestServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Swaps the private rnd field for a Random whose nextInt always returns 0, so whatever the
     * service draws from it is fixed across runs.
     */
    private RestService_ rest() throws Exception {
        RestService_ rest = RestService_.getInstance_(app);
        Field rnd = RestService.class.getDeclaredField("rnd");
        rnd.setAccessible(true);
        rnd.set(rest, new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        return rest;
    }

    private static RequestDTO<PlaceDTO> placeRequest(long id) {
        RequestDTO<PlaceDTO> request = new RequestDTO<>();
        // DeviceBuilder gets null, and only the place id is set on the payload.
        request.setDevice(new DeviceBuilder(null).build());
        request.setPayload(new PlaceDTO());
        request.getPayload().setId(id);
        return request;
    }

    private String toast() {
        // Toasts are posted to the main looper; without idling it the latest toast would not yet
        // be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unknownDeviceGetsDeviceNotFoundToastOnce() throws Exception {
        // Nobody signs in first, so the request's device is unknown to the server.
        server.addPlace(server.addPerson("Bob", null).getId(), place("Sofa", 55.75, 37.6));
        assertNull(rest().getPlace(placeRequest(1)));
        assertEquals(app.getString(R.string.device_not_found), toast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void failuresRetriedUpToLimitUnlessErrorHeader() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String[] errorCode = {null};
        // Port 0 lets the system pick a free port, which is read back below for the root URL.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            calls.incrementAndGet();
            if (errorCode[0] != null) {
                exchange.getResponseHeaders().set("X-Application-Error-Code", errorCode[0]);
            }
            // Without an error code every request gets 500 with no body; with one set, it gets a
            // 200 that carries the code in X-Application-Error-Code.
            exchange.sendResponseHeaders(errorCode[0] == null ? 500 : 200, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty(RestClient_.ROOT_URL_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort() + "/rest");
        try {
            RestService_ rest = rest();
            assertNull(rest.askTags(new TagsRequestDTO()));
            // getAndSet(0) reads and clears the counter, so each call's attempts are counted
            // separately: 4 for askTags and getPerson, 5 for getPlace.
            assertEquals(4, calls.getAndSet(0));
            assertNull(rest.getPerson(2L));
            assertEquals(4, calls.getAndSet(0));
            assertNull(rest.getPlace(placeRequest(1)));
            assertEquals(5, calls.getAndSet(0));
            assertEquals(app.getString(R.string.server_error), toast());

            errorCode[0] = "device_not_found";
            assertNull(rest.askTags(new TagsRequestDTO()));
            // An error code header stops the retries after the first call, and its code picks the
            // toast.
            assertEquals(1, calls.get());
            assertEquals(app.getString(R.string.device_not_found), toast());

            // An exception passed in directly is reported as the generic server error.
            rest.showError(new IllegalStateException());
            assertEquals(app.getString(R.string.server_error), toast());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void offlineGivesNoConnectionToastAndNull() throws Exception {
        PersonDTO bob = server.addPerson("Bob", null);
        // A null active network is how the device reports being offline here.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(rest().getPerson(bob.getId()));
        assertEquals(app.getString(R.string.no_connection), toast());
    }

    @Test
    public void personAndPlaceCachesKeepFoundValuesOnly() throws Exception {
        PersonDTO ann = signIn("Ann");
        RestService_ rest = rest();
        assertNull(rest.getPerson(3L));
        assertNull(rest.getPlace(placeRequest(1)));
        server.addPerson("Bob", null);
        server.addPlace(ann.getId(), place("Sofa", 55.75, 37.6));
        // Ids 3 and 1 are what the server assigns to Bob and Sofa; the earlier misses did not
        // stick, so the new values are found.
        assertEquals("Bob", rest.getPerson(3L).getName());
        assertEquals("Sofa", rest.getPlace(placeRequest(1)).getName());

        server.reset();
        // These are still answered after server.reset(), so the values found before are kept on
        // the client.
        assertEquals("Bob", rest.getPerson(3L).getName());
        assertEquals("Sofa", rest.getPlace(placeRequest(1)).getName());
    }
}
