package ru.jalsatix.otdam.client;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.api.BackgroundExecutor;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import ru.jalsatix.otdam.client.background.PlacePushHandler_;
import ru.jalsatix.otdam.client.rest.RestClient_;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.view.MainActivity_;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.PlaceImageDTO;
import ru.jalsatix.otdam.server.RestServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the REST server replacement on 127.0.0.1. Singletons the app keeps in
 * static fields are cleared before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A 1x1 PNG image. */
    protected static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    protected static RestServer server;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = RestServer.start();
        }
        server.reset();
        System.setProperty(RestClient_.ROOT_URL_PROPERTY, server.getUrl());
        setStatic(RestService_.class, "instance_", null);
        setStatic(PlacePushHandler_.class, "instance_", null);
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, while background tasks and the server work.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // a view read while a background task refills its list; look again
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Waits until the condition holds and no background task runs, without running the main looper.
     */
    protected static void waitOffLooper(Callable<Boolean> condition) throws Exception {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        while (!condition.call() || executor.getActiveCount() > 0) {
            Thread.sleep(10);
        }
    }

    /**
     * True once no background task runs or waits and the main looper is idle: a finished task may
     * still have posted its result to the main looper.
     */
    protected static boolean settled() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        return executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * The map of the main screen's map page.
     */
    protected static GoogleMap map(MainActivity_ main) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.overview_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * A place to seed the server with.
     */
    protected static PlaceDTO place(String name, double lat, double lng, String... tags) {
        PlaceDTO place = new PlaceDTO();
        place.setName(name);
        place.setLatitude(lat);
        place.setLongitude(lng);
        place.setTags(Arrays.asList(tags));
        return place;
    }

    /**
     * The place with one photo stored on the server.
     */
    protected static PlaceDTO withPhoto(PlaceDTO place) {
        PlaceImageDTO image = new PlaceImageDTO();
        image.setUrl(server.addFile(PNG));
        place.setImages(List.of(image));
        return place;
    }

    /**
     * Waits until the image view shows the 1x1 photo from the server instead of its placeholder.
     */
    protected static void waitForPhoto(ImageView view) throws Exception {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 1);
    }

    /**
     * A device registered with the server and tied to a new person, stored as a sign-in stores it.
     */
    protected PersonDTO signIn(String name) {
        PersonDTO person = server.addPerson(name, null);
        DeviceDTO device = server.registerDevice(person.getId());
        PrefsUtil prefs = PrefsUtil.get();
        prefs.setDeviceId(device.getId());
        prefs.setPassCode(device.getPassCode());
        prefs.setPersonId(person.getId());
        prefs.setPersonName(name);
        prefs.setRegId("token");
        prefs.save();
        return person;
    }
}
