/*
 * Reacts to a pushed place by getting one location fix and reporting the device's position to the
 * server. When the device is inside the place's radius, it also fetches the place and a map
 * thumbnail and shows a notification that opens the main screen. handle creates one
 * EachPlaceHandler per place, and that handler's location client callbacks drive the rest.
 * updateDevice and getPlace run on background queues named by their serial keys, while handlePlace
 * runs on the UI thread, so network and image work stays off the main thread but the notification
 * is posted from it. The singleton scope means every caller shares one context, REST service and
 * notification manager.
 */
package ru.jalsatix.otdam.client.background;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.CommonUtil;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.view.MainActivity_;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

@EBean(scope = EBean.Scope.Singleton)
public class PlacePushHandler {

    /**
     * Tag used for every place notification; together with the place-derived id it decides which
     * earlier notification a new one replaces.
     */
    public static final String TAG_PLACE = PlacePushHandler.class.getName();
    /**
     * One hour in milliseconds (1000 × 60 × 60 = 3,600,000), the preferred gap between location
     * updates.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 60;
    /**
     * One minute (60,000 ms), the shortest gap accepted between updates.
     */
    private static final long FASTEST_UPDATE_INTERVAL = 1000 * 60;

    @RootContext
    Context context;

    @Bean
    RestService restService;

    @SystemService
    NotificationManager notificationManager;

    /**
     * A null place is ignored; otherwise the new handler starts its own location lookup from its
     * constructor, so no reference is kept here.
     */
    public void handle(PlaceDTO place) {
        if (place != null) {
            new EachPlaceHandler(place);
        }
    }

    /**
     * Tasks sharing this serial key run one after another, so concurrent place pushes are fetched
     * in order. The map image is loaded synchronously first, then the place is fetched from the
     * server, and both are passed to handlePlace.
     */
    @Background(serial = "getPlace")
    void getPlace(RequestDTO<PlaceDTO> request, String mapImage) {
        Bitmap imageBitmap = ImageLoader.getInstance().loadImageSync(mapImage);
        PlaceDTO place = restService.getPlace(request);
        handlePlace(place, imageBitmap);
    }

    @UiThread
    void handlePlace(PlaceDTO place, Bitmap imageBitmap) {

        if (place != null) {

            Intent intent = new Intent(context, MainActivity_.class);
            intent.putExtra("place", place);

            // Folds the long id into an int usable as both request code and notification id; for
            // example id 2147483650 becomes 3. Reusing the same value for the same place makes a
            // later notification replace the earlier one, and FLAG_CANCEL_CURRENT swaps in the
            // pending intent carrying the newer place.
            int integerPlaceId = (int) (place.getId() % Integer.MAX_VALUE);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, integerPlaceId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_location_place)
                    .setLargeIcon(imageBitmap)
                    .setContentTitle(place.getName())
                    .setContentText(TextUtils.join(" ", place.getTags()))
                    .setContentIntent(pendingIntent);

            // Sound and vibration come from the default preferences: a stored ringtone URI is used
            // only when present and non-empty, and vibration stays on unless the preference is set
            // to false.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String ringtone = prefs.getString("place_ringtone", "");
            if (ringtone != null && !ringtone.isEmpty()) {
                builder.setSound(Uri.parse(ringtone));
            }

            boolean vibrate = prefs.getBoolean("place_vibrate", true);
            if (vibrate) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            notificationManager.notify(TAG_PLACE, integerPlaceId, builder.build());
        }

    }

    /**
     * Stores the server's reply only when it carries both an id and a pass code; the last known
     * location is stored only when both coordinates are present, and save is called once after all
     * setters.
     */
    @Background(serial = "updateDevice")
    void updateDevice(DeviceDTO device) {
        DeviceDTO result = restService.updateDevice(device);
        if (result != null && result.getId() != null && result.getPassCode() != null) {
            PrefsUtil.get().setDeviceId(result.getId());
            PrefsUtil.get().setPassCode(result.getPassCode());
            if (result.getLatitude() != null && result.getLongitude() != null) {
                LatLng latLng = new LatLng(result.getLatitude(), result.getLongitude());
                PrefsUtil.get().setLastKnownLocation(latLng);
            }
            PrefsUtil.get().save();
        }
    }

    /**
     * One instance per pushed place: the constructor connects a Play services location client,
     * onConnected asks for updates, and the first update delivered does the distance check and
     * disconnects.
     */
    public class EachPlaceHandler implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {

        private final PlaceDTO place;
        private GoogleApiClient mGoogleApiClient;

        public EachPlaceHandler(PlaceDTO place) {

            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            this.place = place;

            // If Play services is unavailable the client is never connected, so none of the
            // callbacks run and the place is dropped without a notification.
            int resultCode =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                mGoogleApiClient.connect();
            }

        }

        @Override
        public void onConnected(Bundle bundle) {

            LocationRequest mLocationRequest = LocationRequest.create();
            // Low-power priority with these intervals fits a single coarse fix, since the first
            // delivered location removes the updates.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            mLocationRequest.setInterval(UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);

            // Either fine or coarse permission is enough. With neither, no updates are requested
            // and the client is disconnected.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } else {
                mGoogleApiClient.disconnect();
            }

        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }

        @Override
        public void onLocationChanged(Location location) {

            // Updates are removed at once so only this first fix is processed.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }

            if (location != null) {
                DeviceDTO device = new DeviceBuilder(context)
                        .setLocation(location)
                        .build();

                // The position is reported to the server whether or not the place is near.
                updateDevice(device);

                Location placeLocation = new Location("");
                placeLocation.setLatitude(place.getLatitude());
                placeLocation.setLongitude(place.getLongitude());
                // distanceTo gives metres and the radius is compared as a long, so with radius 500
                // a distance of 499.6 notifies and 500.0 does not.
                float distance = location.distanceTo(placeLocation);
                if (distance < place.getRadius().longValue()) {
                    int mapImageHeight = CommonUtil.dpToPx(64, PlacePushHandler.this.context);
                    // Builds a static map URL centred on the place with a red marker, using the
                    // same pixel value for width and height so the large icon is square.
                    String mapImage = new StringBuilder()
                            .append("http://maps.googleapis.com/maps/api/staticmap?center=")
                            .append(place.getLatitude() + "," + place.getLongitude())
                            .append("&zoom=11")
                            .append("&size=" + mapImageHeight + "x" + mapImageHeight)
                            .append("&markers=color:red%7C" + place.getLatitude() + "," + place.getLongitude()).toString();
                    RequestDTO<PlaceDTO> request = new RequestDTO<PlaceDTO>();
                    request.setDevice(device);
                    request.setPayload(place);
                    getPlace(request, mapImage);
                }

                // Disconnects after a non-null fix whether or not a notification was started; the
                // fetch in getPlace does not use this client.
                mGoogleApiClient.disconnect();

            }

        }

    }

}
