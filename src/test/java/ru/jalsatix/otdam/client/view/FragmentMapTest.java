package ru.jalsatix.otdam.client.view;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;

import static org.junit.Assert.assertEquals;

public class FragmentMapTest extends AppTest {

    private static GoogleMap map(MainActivity_ main) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        FragmentMap fragment = (FragmentMap) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.overview_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void markersOfVisibleTilesColouredByOwner() throws Exception {
        PersonDTO me = signIn("Ann");
        PersonDTO other = server.addPerson("Bob", null);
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
}
