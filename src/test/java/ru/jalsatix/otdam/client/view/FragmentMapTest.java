/*
 * Exercises the map page of the main activity against the test server. The static helpers are
 * shared with the list tests: camera writes a start position into the preferences, lastRequest
 * returns the newest tile batch the server received, and lastTiles turns it into a sorted set of
 * "x,y" strings. The tests cover marker colours by owner and favourite tag, which tiles are
 * requested on pan, zoom and manual refresh, full place data and photo icons at high zoom, info
 * window selection across activity recreation, hashtag filtering from search, and tag suggestions
 * served through TagsProvider.
 */
package ru.jalsatix.otdam.client.view;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.PlaceFilterEvent;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.util.TagsProvider;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;
import ru.jalsatix.otdam.model.TileDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FragmentMapTest extends AppTest {

    /**
     * Only sets the position on the preferences instance; no save call is made here.
     */
    static void camera(double lat, double lng, float zoom) {
        PrefsUtil.get().setCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(lat, lng), zoom));
    }

    /**
     * With no request received yet, get(-1) throws instead of returning null.
     */
    static TileBatchDTO lastRequest() {
        List<TileBatchDTO> requests = server.getTileRequests();
        return requests.get(requests.size() - 1);
    }

    /**
     * A TreeSet gives a stable order for failure messages. Set equality ignores order, so it still
     * compares equal to Set.of literals.
     */
    static Set<String> lastTiles() {
        Set<String> tiles = new TreeSet<>();
        for (TileDTO tile : lastRequest().getTiles()) {
            tiles.add(tile.getX() + "," + tile.getY());
        }
        return tiles;
    }

    @Test
    public void markersOfVisibleTilesColouredByOwner() throws Exception {
        // Ann's own place must be green, Bob's place carrying the favourite #sofa tag red, and
        // Bob's other place azure.
        PersonDTO me = signIn("Ann");
        PersonDTO other = server.addPerson("Bob", null);
        // The favourite tag and camera are written and saved before the activity starts, so the
        // first load already uses them.
        PrefsUtil.get().getTags().add("#sofa");
        PrefsUtil.get().setCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(55.75, 37.6), 8));
        PrefsUtil.get().save();
        server.addPlace(me.getId(), place("Mine", 55.75, 37.6, "#chair"));
        server.addPlace(other.getId(), place("Sofa", 55.76, 37.61, "#sofa"));
        server.addPlace(other.getId(), place("Table", 55.74, 37.59, "#table"));

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 3);
        Map<String, Float> hues = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            hues.put(marker.getTitle(), marker.getIcon().getHue());
        }
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, hues.get("Mine"), 0);
        assertEquals(BitmapDescriptorFactory.HUE_RED, hues.get("Sofa"), 0);
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, hues.get("Table"), 0);
    }

    @Test
    public void onlyNewTilesOnPanAllOnZoomAndRefresh() throws Exception {
        Long me = signIn("Ann").getId();
        server.addPlace(me, place("West", 40.7, -74.0));
        server.addPlace(me, place("East", 40.7, -71.0));
        camera(40.7, -74.0, 8);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 1);
        // At zoom 8 the first load requests three tile columns by two rows. Only West at -74.0 is
        // inside them.
        assertEquals(Set.of("-54,29", "-54,30", "-53,29", "-53,30", "-52,29", "-52,30"), lastTiles());

        // A pan of 360/256 degrees (1.40625) is one tile width at zoom 8, where 256 tiles span 360
        // degrees. Only the new column -51 is requested, and it brings in East.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.7, -74.0 + 360 / 256.0)));
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(Set.of("-51,29", "-51,30"), lastTiles());

        // Zooming to 9 requests a fresh 2 by 2 set, with x and y about double the zoom-8 values.
        // Both places fall outside it, so every marker is removed.
        Set<String> zoom9 = Set.of("-104,58", "-104,59", "-103,58", "-103,59");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 9));
        waitFor(() -> map.getMarkers().isEmpty());
        assertEquals(zoom9, lastTiles());

        // A manual refresh requests the same zoom-9 tiles again rather than only new ones. Because
        // they hold no places, the map_empty_message toast appears.
        int toasts = ShadowToast.shownToastCount();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_map_refresh));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(zoom9, lastTiles());
        assertEquals(main.getString(R.string.map_empty_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullTilesAboveThumbZoomAndMarkerTaps() throws Exception {
        // Near has a photo and the description "Old". Far lies 0.07 degrees east and is outside
        // the zoom-13 view.
        Long me = signIn("Ann").getId();
        PlaceDTO near = withPhoto(place("Near", 55.75, 37.6));
        near.setDescription("Old");
        server.addPlace(me, near);
        PlaceDTO far = place("Far", 55.75, 37.67);
        far.setDescription("New");
        server.addPlace(me, far);
        camera(55.75, 37.6, 13);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        // Waits until the marker's icon hue reads NaN, that is, until its hue-coloured default
        // icon has been replaced.
        waitFor(() -> Float.isNaN(marker.getIcon().getHue()));
        map.clickMarker(marker);
        assertTrue(marker.isInfoWindowShown());
        // At zoom 13 the detail intent carries the full place, including its description.
        map.clickInfoWindow(marker);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals("Old", ((PlaceDTO) detail.getSerializableExtra(DetailActivity.PLACE_ARGUMENT)).getDescription());

        // At zoom 12 both places load, but Far arrives without a description. The test expects the
        // second marker to be Far.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 12));
        waitFor(() -> map.getMarkers().size() == 2);
        map.clickInfoWindow(map.getMarkers().get(1));
        PlaceDTO shown = (PlaceDTO) shadowOf(main).getNextStartedActivity().getSerializableExtra(DetailActivity.PLACE_ARGUMENT);
        assertEquals("Far", shown.getName());
        assertNull(shown.getDescription());
    }

    @Test
    public void markerTapSelectionKeptOnRecreateUntilMapTap() throws Exception {
        server.addPlace(signIn("Ann").getId(), place("Sofa", 55.75, 37.6));
        camera(55.75, 37.6, 8);
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        GoogleMap map = map(main.get());
        waitFor(() -> map.getMarkers().size() == 1);
        map.clickMarker(map.getMarkers().get(0));
        main.recreate();
        GoogleMap map2 = map(main.get());
        waitFor(() -> map2.getMarkers().size() == 1);
        assertTrue(map2.getMarkers().get(0).isInfoWindowShown());

        map2.clickMap(new LatLng(55, 37));
        main.recreate();
        GoogleMap map3 = map(main.get());
        waitFor(() -> map3.getMarkers().size() == 1);
        assertFalse(map3.getMarkers().get(0).isInfoWindowShown());
    }

    @Test
    public void hashtagFilterFromSearch() throws Exception {
        Long me = signIn("Ann").getId();
        server.addPlace(me, place("Sofa", 55.75, 37.6, "#sofa"));
        server.addPlace(me, place("Table", 55.75, 37.6, "#table"));
        camera(55.75, 37.6, 8);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 2);

        EventBus.getDefault().post(new PlaceFilterEvent("#sofa"));
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Sofa", map.getMarkers().get(0).getTitle());
        assertEquals("#sofa", lastRequest().getFilter());
        assertEquals("#sofa", PrefsUtil.get().getMapFilter());

        // "sofa" without the leading # is rejected with a toast, and the saved filter stays
        // "#sofa".
        EventBus.getDefault().post(new PlaceFilterEvent("sofa"));
        assertEquals(main.getString(R.string.error_invalid_tags), ShadowToast.getTextOfLatestToast());
        assertEquals("#sofa", PrefsUtil.get().getMapFilter());
    }

    @Test
    public void tagSuggestionsFromServer() throws Exception {
        // The place carries #sofa, #soap and #table; only the tags starting with "#so" should be
        // suggested.
        server.addPlace(signIn("Ann").getId(), place("Sofa", 55.75, 37.6, "#sofa", "#soap", "#table"));
        // The typed prefix goes in as the first selection argument, and column 1 of each row holds
        // the tag text.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(TagsProvider.AUTHORITY_URI, SearchManager.SUGGEST_URI_PATH_QUERY),
                null, null, new String[]{"#so"}, null);
        List<String> tags = new ArrayList<>();
        while (cursor.moveToNext()) {
            tags.add(cursor.getString(1));
        }
        // The expected order is #soap then #sofa, not the order in which the tags were added.
        assertEquals(List.of("#soap", "#sofa"), tags);
    }
}
