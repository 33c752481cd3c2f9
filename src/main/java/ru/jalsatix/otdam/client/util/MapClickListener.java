/*
 * Handles three kinds of tap on a Google map. Callers fill the two lookup maps through the getters
 * so that markers and places can be found from either side. A marker tap stores that marker's
 * place as the selection and opens its info window. A tap on bare map clears the selection. An
 * info-window tap starts DetailActivity_ with the place as an extra. getSelectedPlace reports the
 * latest choice, or null.
 */
package ru.jalsatix.otdam.client.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

import ru.jalsatix.otdam.client.background.PlacePushHandler;
import ru.jalsatix.otdam.client.view.DetailActivity;
import ru.jalsatix.otdam.client.view.DetailActivity_;
import ru.jalsatix.otdam.model.PlaceDTO;

/**
 * Keeps the map's markers and their places, and the place the user selected. A tap on an info
 * window opens the place's detail.
 */
public class MapClickListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnInfoWindowClickListener {

    private final Activity activity;
    private final NotificationManager notificationManager;
    /**
     * Both maps are filled only by callers; the tap handlers here read only marker2Place.
     */
    private final Map<PlaceDTO, Marker> place2Marker = new HashMap<>();
    private final Map<Marker, PlaceDTO> marker2Place = new HashMap<>();
    private PlaceDTO selectedPlace;

    public MapClickListener(Activity activity, GoogleMap map, NotificationManager notificationManager) {
        this.activity = activity;
        this.notificationManager = notificationManager;
    }

    public Map<PlaceDTO, Marker> getPlace2Marker() {
        return place2Marker;
    }

    public Map<Marker, PlaceDTO> getMarker2Place() {
        return marker2Place;
    }

    public PlaceDTO getSelectedPlace() {
        return selectedPlace;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker with no entry in marker2Place leaves the selection null.
        selectedPlace = marker2Place.get(marker);
        marker.showInfoWindow();
        // Returning true consumes the tap, so the map skips its default marker handling, such as
        // moving the camera.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        selectedPlace = null;
    }

    /**
     * Also cancels the place's push notification, whose id is derived as PlacePushHandler does.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        PlaceDTO place = marker2Place.get(marker);
        // Taps on info windows of markers that have no place are ignored.
        if (place != null) {
            Intent intent = new Intent(activity, DetailActivity_.class);
            intent.putExtra(DetailActivity.PLACE_ARGUMENT, place);
            activity.startActivity(intent);
            // The long id is reduced modulo Integer.MAX_VALUE so it fits an int; for example,
            // 2147483650 becomes 3.
            notificationManager.cancel(PlacePushHandler.TAG_PLACE, (int) (place.getId() % Integer.MAX_VALUE));
        }
    }
}
