/*
 * Feeds a place push straight to PushListenerService and checks what the device does with it. The
 * shared push helper seeds a place and fakes a GPS fix 0.001 degrees of latitude north of it. It
 * then waits until the server holds the device's new latitude, so each test starts after the
 * device update. The radius extra decides the outcome: 500 m covers the roughly 111 m gap and
 * yields a notification that opens the map on the place, while 100 m does not and leaves no
 * notification.
 */
package ru.jalsatix.otdam.client.background;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.view.MainActivity_;
import ru.jalsatix.otdam.model.PlaceDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlacePushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by both tests to look notifications up by tag and id through its shadow.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Pushes a place about 111 m from the device's fix and waits until the device update is done. */
    private PlaceDTO push(long radius) throws Exception {
        signIn("Ann");
        PlaceDTO sofa = server.addPlace(server.addPerson("Bob", null).getId(), place("Sofa", 55.75, 37.6, "#sofa"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.751);
        fix.setLongitude(37.6);
        // With location permission granted above, this is the fix the service can read as the last
        // known GPS position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // All extras are strings; only the radius differs between the two tests.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("placeId", String.valueOf(sofa.getId()))
                .putExtra("latitude", "55.75").putExtra("longitude", "37.6")
                .putExtra("radius", String.valueOf(radius));
        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);
        Long deviceId = PrefsUtil.get().getDeviceId();
        waitFor(() -> server.getDevice(deviceId).getLatitude() != null);
        // Matching the fix latitude within 1e-9 confirms that the device's own fix, not the place
        // position, was reported.
        assertEquals(55.751, server.getDevice(deviceId).getLatitude(), 1e-9);
        waitFor(AppTest::settled);
        return sofa;
    }

    @Test
    public void nearbyPlacePushNotifiesAndOpensMapOnPlace() throws Exception {
        PlaceDTO sofa = push(500);
        // The notification is keyed by the place tag and the place id narrowed to int.
        waitFor(() -> shadowOf(notifications).getNotification(PlacePushHandler.TAG_PLACE, sofa.getId().intValue()) != null);
        Notification notification = shadowOf(notifications).getNotification(PlacePushHandler.TAG_PLACE, sofa.getId().intValue());
        assertEquals("Sofa", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), open.getComponent().getClassName());

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, open).setup().get();
        GoogleMap map = map(main);
        // Opening the saved intent must centre the camera exactly on the pushed coordinates.
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng(55.75, 37.6)) && settled());
    }

    @Test
    public void placeOutsideRadiusUpdatesDeviceWithoutNotification() throws Exception {
        push(100);
        waitFor(() -> true);
        // 100 m is less than the roughly 111 m to the fix, so nothing may have been posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
