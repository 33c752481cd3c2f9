/*
 * Hosts the app's main screen: a navigation drawer swaps fragments in one container and keeps each
 * fragment's saved state keyed by its class name, so a revisited tab comes back as it was. Once a
 * person id is stored, the activity connects to Google Play location services, asks for location
 * permission if needed and requests low-power updates. Each location fix is sent to the server in
 * the background, and the returned device id, pass code and position are written to preferences.
 * Incoming intents (an initial-load flag, a place, a search query or an /app/{id} link) are turned
 * into EventBus events for the fragments. The API client built in init must exist before onStart
 * connects it and onStop disconnects it.
 */
package ru.jalsatix.otdam.client.view;

import android.Manifest;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringArrayRes;
import org.greenrobot.eventbus.EventBus;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.ChatDao;
import ru.jalsatix.otdam.client.event.PageChangedEvent;
import ru.jalsatix.otdam.client.event.PlaceFilterEvent;
import ru.jalsatix.otdam.client.event.TagsChangedEvent;
import ru.jalsatix.otdam.client.event.UpdatePlacesEvent;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.util.RatingDialogUtil;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

/**
 * The main activity.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends AppCompatActivity implements FragmentNavigationDrawer.NavigationDrawerCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Identifies the location permission request so onRequestPermissionsResult can match its
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;

    @Bean
    RestService restService;

    @Bean
    ChatDao chatDao;

    /**
     * Titles indexed by non-negative drawer positions; negative positions use the hidden-title
     * array below, indexed by the negated position.
     */
    @StringArrayRes(R.array.fragment_titles)
    String[] fragmentTitles;

    @StringArrayRes(R.array.fragment_titles_hided)
    String[] fragmentTitlesHided;

    @FragmentById(R.id.navigation_drawer)
    FragmentNavigationDrawer navigationDrawer;

    @SystemService
    NotificationManager notificationManager;

    /**
     * Location update interval in ms
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 30;

    private static final String TAG = MainActivity.class.getName();

    /**
     * Request code used to resolve a failed connection to play services in onConnectionFailed.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Keeps currently selected menu item
     */
    private int currentTab;

    /**
     * Text representation of current action bar title for current selected menu item
     */
    private CharSequence currentTitle;

    /**
     * Currently opened fragment
     */
    private Fragment currentFragment;

    /**
     * Built once in init, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient apiClient;

    /**
     * Map of all created fragments and their states so we can reload the same fragment without losing fragment's state.
     */
    private Map<String, Fragment.SavedState> savedStateMap = new HashMap<>();

    /**
     * Runs once the layout is inflated, before onStart, so apiClient is ready when onStart
     * connects it.
     */
    @AfterViews
    void init() {
        // This activity receives both the connected and the failed callbacks; the actual connect
        // call happens in onStart.
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();

        initActionBar();
        // Shows the rating dialog on every view setup.
        RatingDialogUtil.getRateDialog(this, 11).show();
    }

    /**
     * Keeps the activity title as the action bar title until a drawer selection replaces it.
     */
    private void initActionBar() {
        currentTitle = getTitle();
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Handling the launch intent here means the drawer is already set up if the intent forces
        // a switch to tab 0.
        super.onPostCreate(savedInstanceState);
        navigationDrawer.getDrawerToggle().syncState();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is needed because handleIntent reads the VIEW link through getIntent(), not
        // through its argument.
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A person id of 0 means nobody is logged in: the login screen opens and this activity
        // finishes without connecting to location services.
        if (PrefsUtil.get().getPersonId() == 0) {
            Intent intent = new Intent(this, LoginActivity_.class);
            startActivity(intent);
            finish();
        } else {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Location updates are removed only while connected, because removeLocationUpdates needs a
        // connected client.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Stays null when no fragment is attached, so any stored state for the new fragment is
        // applied.
        String prevFragmentClassName = null;
        // save the state of the currently shown fragment
        if (currentFragment != null && currentFragment.isAdded()) {
            prevFragmentClassName = currentFragment.getClass().getName();
            Fragment.SavedState savedState = fragmentManager.saveFragmentInstanceState(currentFragment);
            savedStateMap.put(prevFragmentClassName, savedState);
        }

        // Example: going from map (0) to tags (1) stores the map's state under its class name;
        // choosing 0 again gives the map fragment back that state before it is reattached.
        currentFragment = getFragment(position);
        String fragmentClassName = currentFragment.getClass().getName();

        // if a fragment of this type was shown, set its saved state
        if (!fragmentClassName.equals(prevFragmentClassName) && savedStateMap.containsKey(fragmentClassName)) {
            currentFragment.setInitialSavedState(savedStateMap.get(fragmentClassName));
        }

        // The class name is used as the tag so getFragment can find this instance again with
        // findFragmentByTag.
        fragmentManager.beginTransaction().replace(R.id.container, currentFragment, fragmentClassName).commit();

        EventBus.getDefault().post(new PageChangedEvent(position));
        currentTab = position;
        // Example: position 2 takes fragmentTitles[2], while position -1 takes
        // fragmentTitlesHided[1].
        if (position >= 0) {
            currentTitle = fragmentTitles[position];
        } else {
            currentTitle = fragmentTitlesHided[position * -1];
        }
    }

    /**
     * Maps a drawer position to a fragment, reusing the instance the fragment manager already
     * holds under its class-name tag, or else creating a new one; an unknown position throws
     * IllegalArgumentException.
     */
    public Fragment getFragment(int position) {
        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (position) {
            case 0:
                Fragment existingFragment = fragmentManager.findFragmentByTag(FragmentMap_.class.getName());
                fragment = (existingFragment != null) ? existingFragment : new FragmentMap_();
                break;
            case 1:
                existingFragment = fragmentManager.findFragmentByTag(FragmentTag_.class.getName());
                fragment = (existingFragment != null) ? existingFragment : new FragmentTag_();
                break;
            case 2:
                existingFragment = fragmentManager.findFragmentByTag(FragmentContacts_.class.getName());
                fragment = (existingFragment != null) ? existingFragment : new FragmentContacts_();
                break;
            case -1:
                existingFragment = fragmentManager.findFragmentByTag(FragmentList_.class.getName());
                fragment = (existingFragment != null) ? existingFragment : new FragmentList_();
                break;
            default:
                throw new IllegalArgumentException("Fragment for position=" + position + " is not found");
        }
        return fragment;
    }

    @Override
    public void onNavigationSmallItemSelected(int position) {
        // Position 0 opens settings, 1 opens a web page in the browser and 2 signs out; any other
        // position does nothing.
        switch (position) {
            // Settings
            case 0:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            // Suggestion/Feedback on thing group
            case 1:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/group"));
                startActivity(intent);
                break;
            // Sign Out
            case 2:
                intent = new Intent(this, LoginActivity_.class);
                // The flag tells the login screen to revoke authorization, and finishing stops
                // this activity from coming back on back press.
                intent.putExtra("REVOKE_AUTH", true);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // With the drawer closed the title of the selected page is shown; with it open the call
        // defers to the superclass.
        if (!navigationDrawer.isDrawerOpen()) {
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    /**
     * Puts currentTitle, set by the last drawer selection, on the action bar.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(currentTitle);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Location updates can be requested only once the client is connected.
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * If the client is not connected it starts connecting, and onConnected calls this method
     * again; otherwise updates are requested once a location permission is held.
     */
    @UiThread
    void requestLocationUpdates() {
        if (!apiClient.isConnected()) {
            apiClient.connect();
        } else {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            // Asks for a fix about every 30 minutes (1000 × 60 × 30 = 1,800,000 ms) at low power.
            locationRequest.setInterval(UPDATE_INTERVAL);

            // Permission is requested only when neither fine nor coarse location is granted; the
            // answer comes back to onRequestPermissionsResult, which calls this method again.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                        MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, Play services can start a screen for the user to fix the problem;
        // without one, only the error code is logged.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, PLAY_SERVICES_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Error :" + e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "Connection failed: error code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is sent to the server through updateDevice.
        updateDevice(location);
    }

    /**
     * The serial key runs every queued update one at a time in call order, off the UI thread. A
     * null location builds the device without a position. A null reply changes nothing. Id and
     * pass code are saved only when both are present, the last known location only when both
     * coordinates are present, and save() persists whatever was set.
     */
    @Background(serial = "updateDevice")
    public void updateDevice(Location location) {
        DeviceBuilder deviceBuilder = new DeviceBuilder(this);
        if (location != null) {
            deviceBuilder.setLocation(location);
        }
        DeviceDTO device = deviceBuilder.build();

        device = restService.updateDevice(device);

        if (device != null) {
            if (device.getId() != null && device.getPassCode() != null) {
                PrefsUtil.get().setDeviceId(device.getId());
                PrefsUtil.get().setPassCode(device.getPassCode());
                if (device.getLatitude() != null && device.getLongitude() != null) {
                    LatLng latLng = new LatLng(device.getLatitude(), device.getLongitude());
                    PrefsUtil.get().setLastKnownLocation(latLng);
                }
                PrefsUtil.get().save();
            }
        }
    }

    public FragmentNavigationDrawer getNavigationDrawer() {
        return navigationDrawer;
    }

    /**
     * Handles the initial load flag, the place, the search tag and the place link from the intent.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            boolean initialLoad = intent.getBooleanExtra("INITIAL_LOAD", false);
            if (initialLoad) {
                initialLoad();
            }
            PlaceDTO place = (PlaceDTO) intent.getSerializableExtra("place");
            if (place != null) {
                // Switches to the map page first so its fragment is the one that receives the
                // place event.
                onNavigationDrawerItemSelected(0);
                EventBus.getDefault().post(new UpdatePlacesEvent(place));
            } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                handleTag(intent.getStringExtra(SearchManager.QUERY));
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = getIntent().getData();
                if (data != null) {
                    List<String> params = data.getPathSegments();
                    // links of the form /app/{placeId}
                    if (params.size() >= 2 && "app".equalsIgnoreCase(params.get(0))) {
                        String placeId = params.get(1);
                        try {
                            viewPlace(Long.valueOf(placeId));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Not a place link: " + data, e);
                        }
                    }
                } else {
                    // A view intent with no data carries its tag in the search extra data.
                    handleTag(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
                }
            }
        }
    }

    /**
     * Runs in the background. Local chat history is cleared before the fetch, so if the server
     * returns null the history stays empty.
     */
    @Background
    void initialLoad() {
        // load chat history
        chatDao.clear();
        RequestDTO<MessageDTO> request = new RequestDTO<>();
        request.setDevice(new DeviceBuilder(this).build());
        request.setPayload(new MessageDTO());
        List<MessageDTO> messages = restService.getMessageHistory(request);
        if (messages != null) {
            chatDao.saveAll(messages);
        }
    }

    /**
     * Runs in the background and fetches the place by id. postSticky keeps the event for
     * subscribers that register later, unlike the plain post used for a place passed in the
     * intent.
     */
    @Background
    void viewPlace(Long placeId) {
        RequestDTO<PlaceDTO> request = new RequestDTO<>();
        request.setDevice(new DeviceBuilder(this).build());
        PlaceDTO place = new PlaceDTO();
        place.setId(placeId);
        request.setPayload(place);
        place = restService.getPlace(request);
        if (place != null) {
            EventBus.getDefault().postSticky(new UpdatePlacesEvent(place));
        }
    }

    /**
     * What the trimmed text does depends on the current tab: it filters places on the map tab,
     * adds a tag on the tags tab and is ignored elsewhere, as is a null tag.
     */
    private void handleTag(String tag) {
        if (tag != null) {
            String s = tag.trim();
            // hack to propagate this intent to FragmentMap
            if (currentTab == 0) {
                EventBus.getDefault().post(new PlaceFilterEvent(s));
            }
            // pass intent to FragmentTag
            else if (currentTab == 1) {
                // Only one hashtag of letters, digits or underscores passes, e.g. "#beer"; "beer"
                // or "#a b" show the invalid-tags toast.
                if (!s.matches("\\s*\\#[\\w\\d]+\\s*")) {
                    Toast.makeText(this, getString(R.string.error_invalid_tags), Toast.LENGTH_LONG).show();
                } else {
                    // The tag is added to the stored tag collection and saved before the tags
                    // fragment is told about it.
                    PrefsUtil.get().getTags().add(s);
                    PrefsUtil.get().save();
                    EventBus.getDefault().post(new TagsChangedEvent(s));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Results for other request codes are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                // Fine is asked first and coarse second; either one is enough.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    requestLocationUpdates();
                } else {
                    Toast.makeText(this, "Access to location is denied", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

}
