/*
 * Exercises the place list page of the main activity against the test server. openList signs in,
 * seeds places, opens the list page, registers an observer that counts adapter change
 * notifications into loads, stores a map camera and visible region in the preferences, and then
 * runs the first refresh. refresh fires the list-refresh menu action and waits until the counter
 * reaches the given total, so calls must pass 1, then 2, and so on. The tests check row content,
 * photo placeholders on reused rows, the detail intent, the too-many bar, and hashtag filtering,
 * where an invalid filter leaves the stored one unchanged.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.design.R.id;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.PlaceFilterEvent;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PlaceDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalsatix.otdam.client.view.FragmentMapTest.lastRequest;

public class FragmentListTest extends AppTest {

    /**
     * A one-element array so the anonymous observer can increment it. It counts onChanged calls
     * only from the moment openList registers the observer, so loads before that are not counted.
     */
    private final int[] loads = {0};
    private Long me;
    private MainActivity_ main;
    private ListView list;

    /**
     * Only the first place, P0, gets a photo and the #sofa tag; every other place is tagged
     * #table. All of them share the same coordinates inside the stored region.
     */
    private void openList(int places) throws Exception {
        me = signIn("Ann").getId();
        for (int i = 0; i < places; i++) {
            server.addPlace(me, i == 0 ? withPhoto(place("P0", 40.5, -74.5, "#sofa")) : place("P" + i, 40.5, -74.5, "#table"));
        }
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Drawer position -1 selects the list page; position 0 is the map.
        main.onNavigationDrawerItemSelected(-1);
        waitFor(() -> main.findViewById(R.id.place_list) != null);
        list = main.findViewById(R.id.place_list);
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        // The region set below spans latitudes 40 to 41 and longitudes -75 to -73. The list's tile
        // request is checked against it in the first test.
        FragmentMapTest.camera(40.5, -74.5, 8);
        LatLng nw = new LatLng(41, -75), se = new LatLng(40, -73);
        PrefsUtil.get().setVisibleRegion(new VisibleRegion(new LatLng(40, -75), se, nw, new LatLng(41, -73),
                new LatLngBounds(new LatLng(40, -75), new LatLng(41, -73))));
        // The first refresh is waited for as change number 1.
        refresh(1);
    }

    /**
     * load is the absolute count to wait for, not an increment, so a second refresh must pass 2.
     */
    private void refresh(int load) throws Exception {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_list_refresh));
        waitFor(() -> loads[0] == load);
    }

    @Test
    public void placesOfLastMapRegionOpenDetailAndTooManyBar() throws Exception {
        // 99 places is one short of the count at which the too-many bar appears later in this
        // test.
        openList(99);
        // The list asks for the same six tiles that FragmentMapTest expects for a zoom-8 camera
        // over this area.
        assertEquals(Set.of("-54,29", "-54,30", "-53,29", "-53,30", "-52,29", "-52,30"), FragmentMapTest.lastTiles());
        View row = list.getChildAt(0);
        assertEquals("P0", ((TextView) row.findViewById(R.id.place_name)).getText().toString());
        // A row reused for a place without photos while its photo loads keeps the placeholder.
        ImageView reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)
                .findViewById(R.id.place_photo);
        waitForPhoto(row.findViewById(R.id.place_photo));
        waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(reused) == null);
        assertEquals(R.drawable.ic_empty, shadowOf(reused.getDrawable()).getCreatedFromResId());
        // Clicking the first row starts DetailActivity_ with the clicked PlaceDTO as a
        // serializable extra.
        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals("P0", ((PlaceDTO) detail.getSerializableExtra(DetailActivity.PLACE_ARGUMENT)).getName());
        // With 99 places there is no snackbar yet.
        assertNull(main.findViewById(id.snackbar_text));

        // The 100th place plus a second refresh makes the bar show the place_too_many text.
        server.addPlace(me, place("P99", 40.5, -74.5));
        refresh(2);
        waitFor(() -> main.findViewById(id.snackbar_text) != null);
        assertEquals(100, list.getCount());
        assertEquals(main.getString(R.string.place_too_many),
                ((TextView) main.findViewById(id.snackbar_text)).getText().toString());

        // Switching to the map page and running the main looper removes the snackbar.
        main.onNavigationDrawerItemSelected(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(id.snackbar_text));
    }

    @Test
    public void hashtagFilterOnList() throws Exception {
        // Two places: P0 tagged #sofa and P1 tagged #table.
        openList(2);
        // The list changes only when the main looper runs, not on the thread that loads.
        int asked = server.getTileRequests().size();
        // The filter is posted and the main looper is run while this thread holds the server's
        // monitor. The new tile request is then awaited with waitOffLooper, and the adapter must
        // still hold both places. The single #sofa result appears only after waitFor sees the
        // second change.
        synchronized (server) {
            EventBus.getDefault().post(new PlaceFilterEvent(" #sofa "));
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitOffLooper(() -> server.getTileRequests().size() > asked);
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> loads[0] == 2);
        assertEquals(1, list.getCount());
        // The filter text, including its surrounding spaces, is sent and stored exactly as typed.
        assertEquals(" #sofa ", lastRequest().getFilter());
        assertEquals(" #sofa ", PrefsUtil.get().getMapFilter());

        // "#so fa" is rejected with the invalid-tags toast, and the stored filter keeps its
        // previous value.
        EventBus.getDefault().post(new PlaceFilterEvent("#so fa"));
        assertEquals(main.getString(R.string.error_invalid_tags), ShadowToast.getTextOfLatestToast());
        assertEquals(" #sofa ", PrefsUtil.get().getMapFilter());
    }
}
