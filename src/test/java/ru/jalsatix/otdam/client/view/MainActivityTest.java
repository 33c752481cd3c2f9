/*
 * Exercises the main activity as a whole. It covers drawer navigation and titles, the small drawer
 * items, the selected map marker surviving a page switch, and the initial load replacing local
 * chats with server history. It also covers the location being sent to the server and stored, the
 * map type taken from settings, place links, search filters, and the rate prompt. signInWithPlace
 * prepares a signed-in user, one place owned by another person and a saved camera over that place.
 * lastFilter is the polling condition for checking the filter in the newest tile request.
 */
package ru.jalsatix.otdam.client.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.DatabaseHelper;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * The place belongs to Bob, not the signed-in Ann, and lies inside the zoom-8 view around the
     * saved camera.
     */
    private void signInWithPlace() {
        signIn("Ann");
        server.addPlace(server.addPerson("Bob", null).getId(), place("Sofa", 55.76, 37.61, "#sofa"));
        PrefsUtil.get().setCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(55.75, 37.6), 8));
        PrefsUtil.get().save();
    }

    @Test
    public void drawerPagesAndTitles() throws Exception {
        signIn("Ann");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMap_);
        assertEquals("Map", main.getSupportActionBar().getTitle());
        main.onNavigationDrawerItemSelected(1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentTag_);
        main.onNavigationDrawerItemSelected(2);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentContacts_);
        main.onNavigationDrawerItemSelected(-1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentList_);
        // The "List" title is checked only after the options menu is rebuilt.
        main.invalidateOptionsMenu();
        waitFor(() -> "List".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        assertThrows(IllegalArgumentException.class, () -> main.getFragment(3));
    }

    @Test
    public void mapPageKeepsSelectedPlaceWhenSwitchedBack() throws Exception {
        signInWithPlace();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 1 && settled());
        // The marker is tapped on the first map, and the assertion reads a new map instance
        // created after switching back from the tag page.
        map.clickMarker(map.getMarkers().get(0));
        main.onNavigationDrawerItemSelected(1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentTag_);
        main.onNavigationDrawerItemSelected(0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMap_);
        GoogleMap again = map(main);
        waitFor(() -> again.getMarkers().size() == 1 && settled());
        assertTrue(again.getMarkers().get(0).isInfoWindowShown());
    }

    @Test
    public void drawerShowsPersonAndSmallItems() throws Exception {
        signIn("Ann");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals("Ann", ((TextView) main.findViewById(R.id.drawer_person_name)).getText().toString());
        // Small drawer items: 0 opens SettingsActivity, 1 a feedback link as ACTION_VIEW, and 2
        // signs out. Signing out starts LoginActivity_ with REVOKE_AUTH and finishes the main
        // activity.
        ListView small = main.findViewById(R.id.drawer_small_list);
        shadowOf(small).performItemClick(0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(small).performItemClick(1);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("https://community.example/group", feedback.getDataString());
        shadowOf(small).performItemClick(2);
        Intent signOut = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), signOut.getComponent().getClassName());
        assertTrue(signOut.getBooleanExtra("REVOKE_AUTH", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void initialLoadReplacesLocalChatsWithServerHistory() throws Exception {
        PersonDTO ann = signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        // The server holds one message each way between Ann and Bob.
        server.addMessage(bob.getId(), ann.getId(), "Hi", null);
        server.addMessage(ann.getId(), bob.getId(), "Hello", null);
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        Dao<Chat, Long> chats = db.getDao(Chat.class);
        Dao<Message, Long> messages = db.getDao(Message.class);
        // A local chat with person 99 has no server history and must be gone after the initial
        // load.
        Chat stale = new Chat();
        stale.setPersonId(99L);
        chats.create(stale);

        // The literal key "INITIAL_LOAD" is what triggers the load here.
        Intent intent = new Intent(app, MainActivity_.class).putExtra("INITIAL_LOAD", true);
        Robolectric.buildActivity(MainActivity_.class, intent).setup();
        waitFor(() -> messages.countOf() == 2 && settled());
        List<Chat> all = chats.queryForAll();
        // The database helper is released before the assertions, so a failing assertion cannot
        // skip the release.
        OpenHelperManager.releaseHelper();
        assertEquals(1, all.size());
        assertEquals("Bob", all.get(0).getPersonName());
    }

    @Test
    public void locationIsSentAndStored() throws Exception {
        signIn("Ann");
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and a GPS fix is set as the last known location
        // before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.6);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor(() -> PrefsUtil.get().getLastKnownLocation() != null && settled());
        // Preferences are initialised again, so the stored location and pass code are read back
        // through a fresh instance.
        PrefsUtil.init(app);
        PrefsUtil prefs = PrefsUtil.get();
        DeviceDTO device = server.getDevice(prefs.getDeviceId());
        assertEquals(55.75, device.getLatitude(), 1e-9);
        assertEquals(37.6, device.getLongitude(), 1e-9);
        assertEquals(device.getPassCode(), prefs.getPassCode());
        assertEquals(new LatLng(55.75, 37.6), prefs.getLastKnownLocation());
    }

    @Test
    public void mapTypeFromSettings() throws Exception {
        // The map type is written through SettingsActivity before the main activity starts, and
        // value "2" must reach the map as type 2.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.findPreference("place_ringtone") != null && settings.findPreference("place_vibrate") != null);
        ((ListPreference) settings.findPreference("map_type")).setValue("2");
        signIn("Ann");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(2, map(main).getMapType());
    }

    @Test
    public void placeLinkOpensMapOnPlace() throws Exception {
        signIn("Ann");
        PlaceDTO sofa = server.addPlace(server.addPerson("Bob", null).getId(), place("Sofa", 55.76, 37.61, "#sofa"));
        // A link whose id is not a number only opens the main screen.
        Robolectric.buildActivity(MainActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://otdam.example/app/sofa"))).setup();
        // A numeric place id in the link centres the camera exactly on that place and opens its
        // marker's info window.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://otdam.example/app/" + sofa.getId()));
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, link).setup().get();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 1 && settled());
        assertEquals(new LatLng(55.76, 37.61), map.getCameraPosition().target);
        assertTrue(map.getMarkers().get(0).isInfoWindowShown());
    }

    @Test
    public void searchAndSuggestionOnMapPageFilter() throws Exception {
        signInWithPlace();
        // The filter is taken both from a submitted search (QUERY) and from a chosen suggestion
        // (ACTION_VIEW with EXTRA_DATA_KEY). The last one applied is stored.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "#sofa"));
        waitFor(() -> lastFilter("#sofa"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "#chair"));
        waitFor(() -> lastFilter("#chair"));
        assertEquals("#chair", PrefsUtil.get().getMapFilter());
    }

    /**
     * True only when settled() holds, at least one tile request exists, and the newest one carries
     * the given filter.
     */
    private static boolean lastFilter(String filter) {
        List<TileBatchDTO> asked = server.getTileRequests();
        return settled() && !asked.isEmpty() && filter.equals(asked.get(asked.size() - 1).getFilter());
    }

    @Test
    public void ratePromptOnEleventhOpeningUntilDeclined() {
        for (int i = 1; i <= 10; i++) {
            Robolectric.buildActivity(MainActivity_.class).create();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        Robolectric.buildActivity(MainActivity_.class).create();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity_.class).create();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
