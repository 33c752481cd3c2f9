/*
 * Shows places as markers on a Google map and keeps them in step with the visible area, zoom, tag
 * filter and events on the EventBus. Every camera change runs askTiles on the UI thread, which
 * hands the visible region to a serial background task. That task builds a batch of tiles not yet
 * cached at the current whole zoom, fetches them through restService and merges them into
 * cachedTileBatch. redrawPlaces then adds or restyles markers on the UI thread, using
 * mapClickListener's two maps to pair each place with its marker. clearTilesCache links these
 * steps: mapRefresh or a zoom change sets it, buildRequestTileBatch empties the cache, and
 * redrawPlaces later removes stale markers and resets it.
 */
package ru.jalsatix.otdam.client.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.PlaceFilterEvent;
import ru.jalsatix.otdam.client.event.TagsChangedEvent;
import ru.jalsatix.otdam.client.event.UpdatePlacesEvent;
import ru.jalsatix.otdam.client.rest.RestClient_;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.CommonUtil;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.MapClickListener;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;
import ru.jalsatix.otdam.model.TileDTO;

@EFragment(R.layout.fragment_map)
public class FragmentMap extends Fragment implements OnMapReadyCallback {

    /**
     * Intent extra key for the place returned by PlaceActivity_.
     */
    public final static String EXTRA_PLACE = "place";
    public final static float DEFAULT_ZOOM = 8;
    /**
     * Zoom threshold: at whole zoom levels above this, full tiles are requested and places with
     * images get thumbnail markers; at or below it, lightweight tiles and plain colored markers
     * are used.
     */
    public final static float THUMB_ZOOM = 12;
    public final static int REQUEST_PLACE_CODE = 1000;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
    private final static String TAG = FragmentMap.class.getSimpleName();

    @Bean
    RestService restService;

    @SystemService
    LocationManager locationManager;

    @SystemService
    NotificationManager notificationManager;

    @SystemService
    SearchManager searchManager;

    /**
     * Place whose marker should be opened on the next redraw; redrawPlaces clears it after use.
     */
    @InstanceState
    PlaceDTO selectedPlace;

    /**
     * Camera to restore in onMapReady, which sets it back to null once applied.
     */
    @InstanceState
    CameraPosition cameraPosition;

    /**
     * Current tag filter text; only values matching the single-tag pattern are sent with tile
     * requests.
     */
    @InstanceState
    String filter;

    SupportMapFragment mapFragment;

    /**
     * Tiles already fetched at the zoom stored in this batch, with their places; created in the
     * constructor so it is never null.
     */
    @InstanceState
    TileBatchDTO cachedTileBatch;

    private GoogleMap map;

    /**
     * Set by mapRefresh or a zoom change; tells buildRequestTileBatch to empty the cache and
     * redrawPlaces to remove markers not in the new result.
     */
    private boolean clearTilesCache;

    private View view;

    private SearchView searchView;

    /**
     * Thumbnail size in pixels passed to the image request; init replaces the default with 64dp in
     * pixels.
     */
    private int thumbSize = 128;

    private BitmapDescriptor myMarkerIcon;

    private BitmapDescriptor favoriteMarkerIcon;

    private BitmapDescriptor otherMarkerIcon;

    private MapClickListener mapClickListener;

    public FragmentMap() {
        cachedTileBatch = new TileBatchDTO();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment is retained, so view may survive from an earlier creation still attached to
        // its old parent; detaching it first avoids adding a view that already has a parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // If inflation throws, the exception is swallowed and the previously held view, which
            // may be null, is returned.
            view = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {
        }
        return view;
    }

    @AfterViews
    void init() {
        setHasOptionsMenu(true);
        // Retaining the instance keeps map, view and the marker state across configuration
        // changes.
        setRetainInstance(true);
        filter = PrefsUtil.get().getMapFilter();
        // A 64dp thumbnail size converted to pixels for the current screen density.
        thumbSize = CommonUtil.dpToPx(64, getActivity());
        // A NullPointerException here is swallowed, leaving the marker icons null.
        try {
            this.myMarkerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
            this.favoriteMarkerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
            this.otherMarkerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
        } catch (NullPointerException ex) {
        }
    }

    private void setUpMapIfNeeded() {
        // Looks up the nested map fragment on each start; getMapAsync then calls onMapReady, which
        // clears and reconfigures the map.
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.overview_map));
        if (mapFragment != null) {
            mapFragment.getMapAsync(FragmentMap.this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        setUpMapIfNeeded();
    }

    @Override
    public void onStop() {
        // Unregisters before the fragment stops so no event reaches it while it is not visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
        if (map != null) {
            // The camera and visible region are written to preferences so that onMapReady can
            // restore the camera when no instance state holds one.
            cameraPosition = map.getCameraPosition();
            if (cameraPosition != null) {
                PrefsUtil.get().setCameraPosition(cameraPosition);
            }
            VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
            if (visibleRegion != null) {
                PrefsUtil.get().setVisibleRegion(visibleRegion);
            }
            PrefsUtil.get().save();
        }
    }

    /**
     * The event is sticky, so the last one is delivered again on every register in onStart. It is
     * ignored while the map is not ready. A place moves the camera onto it; with or without one the
     * places are reloaded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdatePlacesEvent event) {
        // The sticky event stays stored, so an event ignored here is delivered again on the next
        // register.
        if (map == null || getActivity() == null) {
            return;
        }
        if (event.getPlace() != null) {
            this.selectedPlace = event.getPlace();
            // Zoom 15 is fixed for a place opened by event, regardless of the current zoom.
            cameraPosition =
                    CameraPosition.fromLatLngZoom(
                            new LatLng(event.getPlace().getLatitude(), event.getPlace().getLongitude()), 15);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    cameraPosition.target, cameraPosition.zoom));
        }
        // mapRefresh is still called when the event has no place, as posted after a new place is
        // saved.
        mapRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaceFilterEvent event) {
        // Nothing happens if the options menu, and so the search view, has not been created yet.
        if (this.searchView != null) {
            searchView.setQuery(event.getFilter(), false);
            // The field takes the new text even when it is rejected below; buildRequestTileBatch
            // ignores a non-matching filter, so tiles keep loading without it.
            this.filter = event.getFilter();
            // Accepts null (clears the filter) or exactly one hashtag with optional surrounding
            // spaces: " #park " passes, "park" and "#a #b" fail.
            if (this.filter == null || this.filter.matches("\\s*\\#[\\w\\d]+\\s*")) {
                // Only accepted filters are persisted and trigger a full refresh, which drops
                // markers outside the filtered result.
                PrefsUtil.get().setMapFilter(this.filter);
                mapRefresh();
                Toast.makeText(getActivity(), this.filter != null ? getString(R.string.search_by_tag) + " " + this.filter : getString(R.string.search_cleared), Toast.LENGTH_SHORT).show();
            } else {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.error_invalid_tags), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TagsChangedEvent event) {
        if (map == null || getActivity() == null) {
            return;
        }
        if (event.getSourcePlace() != null) {
            PlaceDTO sourcePlace = event.getSourcePlace();
            // Existing markers keep the title and snippet they were created with, so the source
            // place's marker is removed and redrawn from scratch to show its changed tags.
            Marker marker = mapClickListener.getPlace2Marker().get(sourcePlace);
            // If the place has no marker, marker is null and the dereference is swallowed; the
            // null key is then removed from the reverse map harmlessly.
            try {
                marker.remove();
            } catch (Exception e) {
            }
            mapClickListener.getPlace2Marker().remove(sourcePlace);
            mapClickListener.getMarker2Place().remove(marker);
            Set<PlaceDTO> placeDTOs = new HashSet<>();
            placeDTOs.add(sourcePlace);
            redrawPlaces(placeDTOs);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped before the map is ready, so any previously restored camera and place stay as
        // they were.
        if (this.map != null && mapClickListener != null) {
            cameraPosition = this.map.getCameraPosition();
            // Saving the listener's selection lets redrawPlaces reopen that marker after
            // restoration.
            selectedPlace = mapClickListener.getSelectedPlace();
        }
    }

    @Click(R.id.action_new_place)
    void addNewPlace() {
        Intent newPlaceIntent = new Intent(getActivity(), PlaceActivity_.class);
        startActivityForResult(newPlaceIntent, REQUEST_PLACE_CODE);
    }

    /**
     * Runs on the serial "putPlace" background thread, so saving places happens off the UI thread
     * and one at a time.
     */
    @Background(serial = "putPlace")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACE_CODE && resultCode == Activity.RESULT_OK) {
            // Only handled for the new-place request with RESULT_OK; the activity returns the
            // place under EXTRA_PLACE.
            PlaceDTO placeDTO = (PlaceDTO) data.getSerializableExtra(EXTRA_PLACE);
            RequestDTO<PlaceDTO> requestDTO = new RequestDTO<>();
            requestDTO.setPayload(placeDTO);
            requestDTO.setDevice(new DeviceBuilder(getContext()).build());
            restService.putPlace(requestDTO);
            // Posted after putPlace returns, so the reload that follows can include the new place.
            EventBus.getDefault().post(new UpdatePlacesEvent());
        }
    }

    @OptionsItem(R.id.action_map_refresh)
    void mapRefresh() {
        // Forces a full reload: the tile cache is emptied and markers outside the new result are
        // removed on the next redraw.
        clearTilesCache = true;
        askTiles();
    }

    @OptionsItem(R.id.action_list_view)
    void onListView() {
        ((MainActivity) getActivity()).onNavigationDrawerItemSelected(-1);
    }

    @UiThread
    void askTiles() {
        // Cancels queued tile tasks without interrupting a running one, so rapid camera moves do
        // not pile up stale requests.
        BackgroundExecutor.cancelAll("askLightweightTiles", false);
        if (map == null || map.getProjection().getVisibleRegion() == null) {
            return;
        }
        // Zoom is floored to a whole level, so tiles and the cache key change only when a level is
        // crossed: 12.7 becomes 12.
        double zoom = Math.floor(map.getCameraPosition().zoom);
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        // A visible centre with latitude or longitude exactly zero stops the request here.
        if (visibleRegion.latLngBounds.getCenter().latitude == 0 || visibleRegion.latLngBounds.getCenter().longitude == 0) {
            return;
        }
        // The region and zoom are captured on the UI thread because the map must not be read from
        // the background task.
        handleTilesUpdateInBackground(visibleRegion, zoom);
    }

    /**
     * Same id and serial as cancelled in askTiles: tasks run one at a time and queued ones can be
     * dropped.
     */
    @Background(id="askLightweightTiles", serial="askLightweightTiles")
    void handleTilesUpdateInBackground(VisibleRegion visibleRegion, double zoom) {
        TileBatchDTO requestTileBatch = buildRequestTileBatch(visibleRegion, zoom);
        // An empty batch means every visible tile is already cached, so no request or redraw is
        // needed.
        if (requestTileBatch == null || requestTileBatch.getTiles().isEmpty()) {
            return;
        }
        TileBatchDTO responseTileBatch;
        // Zoom 13 or more uses full tiles; 12 and below use lightweight tiles.
        if (requestTileBatch.getZoom() > FragmentMap.THUMB_ZOOM) {
            responseTileBatch = restService.askTiles(requestTileBatch);
        } else {
            responseTileBatch = restService.askLightweightTiles(requestTileBatch);
        }
        // A response is discarded if the cached zoom changed while it was in flight, so markers
        // from another zoom level are never merged.
        if (responseTileBatch != null && responseTileBatch.getZoom() == cachedTileBatch.getZoom()) {
            cachedTileBatch.getTiles().addAll(responseTileBatch.getTiles());
            HashSet<PlaceDTO> placeDTOs = new HashSet<>();
            // Redraws places from every cached tile, not only the new ones; with clearTilesCache
            // set this union is the set that survives the pruning in redrawPlaces.
            for (TileDTO tileDTO : cachedTileBatch.getTiles()) {
                placeDTOs.addAll(tileDTO.getPlaces());
            }
            redrawPlaces(placeDTOs);
        }
    }

    @UiThread
    void redrawPlaces(Set<PlaceDTO> placeDTOs) {
        if (map == null || getActivity() == null) {
            return;
        }
        Marker marker;
        List<String> favoriteTags = PrefsUtil.get().getTags();
        // Own places are recognised only when a person id is set and an auth hash is stored;
        // otherwise myAuthHash is null and no place counts as own.
        String myAuthHash = PrefsUtil.get().getPersonId() != 0 && PrefsUtil.get().getPlaceAuthHash() != null ? PrefsUtil.get().getPlaceAuthHash() : null;
        for (final PlaceDTO placeDTO : placeDTOs) {
            boolean isFavoriteTagInPlace = false;
            // A place counts as favourite if it carries any one of the stored favourite tags.
            for (String tag : favoriteTags) {
                if (placeDTO.getTags().contains(tag)) {
                    isFavoriteTagInPlace = true;
                }
            }
            marker = mapClickListener.getPlace2Marker().get(placeDTO);
            // A marker is created only for places without one; both maps in mapClickListener are
            // filled together so marker clicks and lookups by place stay consistent.
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(placeDTO.getName())
                        .snippet(TextUtils.join(" ", placeDTO.getTags()))
                        .position(new LatLng(placeDTO.getLatitude(), placeDTO.getLongitude()));
                marker = map.addMarker(markerOptions);
                mapClickListener.getMarker2Place().put(marker, placeDTO);
                mapClickListener.getPlace2Marker().put(placeDTO, marker);
            }
            // Thumbnails are loaded only above THUMB_ZOOM for places with at least one image;
            // others get a colored icon from setSimpleMarkerIcon.
            if (map.getCameraPosition().zoom <= THUMB_ZOOM || placeDTO.getImages() == null || placeDTO.getImages().isEmpty()) {
                setSimpleMarkerIcon(marker, placeDTO, myAuthHash, isFavoriteTagInPlace);
            } else {
                final boolean finalIsFavoriteTagInPlace = isFavoriteTagInPlace;
                final Marker finalMarker = marker;
                // Image URL is the REST root from the system property (with a fixed fallback) plus
                // "/file/get/", the first image's url and "?i=" with the pixel size.
                ImageLoader.getInstance().loadImage(System.getProperty(RestClient_.ROOT_URL_PROPERTY, "http://images.example/rest") + "/file/get/" + placeDTO.getImages().get(0).getUrl() + "?i=" + thumbSize, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The plain icon is shown while loading and kept on failure or
                        // cancellation, so the marker always has an icon.
                        setSimpleMarkerIcon(finalMarker, placeDTO, myAuthHash, finalIsFavoriteTagInPlace);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setSimpleMarkerIcon(finalMarker, placeDTO, myAuthHash, finalIsFavoriteTagInPlace);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        try {
                            // The loaded bitmap is cropped to a circle before becoming the marker
                            // icon.
                            finalMarker.setIcon(BitmapDescriptorFactory.fromBitmap(CommonUtil.circleImage(loadedImage)));
                        } catch (Exception ex) {
                            Log.e(TAG, "Unable to set marker bitmap", ex);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setSimpleMarkerIcon(finalMarker, placeDTO, myAuthHash, finalIsFavoriteTagInPlace);
                    }
                });
            }
        }
        // Pruning runs once per refresh or zoom change, then the flag is reset for later
        // incremental updates.
        if (clearTilesCache) {
            clearTilesCache = false;
            // clear markers, which do not belong to displayed tiles and filter
            List<PlaceDTO> places2Remove = new ArrayList<>();
            for (Map.Entry<PlaceDTO, Marker> mapEntry : mapClickListener.getPlace2Marker().entrySet()) {
                // Markers are collected first and removed from place2Marker after the loop,
                // because removing during iteration over its entry set would break the iterator.
                if (!placeDTOs.contains(mapEntry.getKey())) {
                    places2Remove.add(mapEntry.getKey());
                    try {
                        mapEntry.getValue().remove();
                    } catch (Exception ex) {
                    }
                    mapClickListener.getMarker2Place().remove(mapEntry.getValue());
                }
            }
            for (PlaceDTO placeDTO : places2Remove) {
                mapClickListener.getPlace2Marker().remove(placeDTO);
            }
            // An empty map after a full refresh means nothing is in view for the current area and
            // filter.
            if (mapClickListener.getPlace2Marker().isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.map_empty_message), Toast.LENGTH_LONG).show();
            }
        }
        // Opens the pending place only if its marker now exists, and calls the click listener so
        // its selection logic runs as for a tap; the pending place is cleared either way.
        if (selectedPlace != null) {
            marker = mapClickListener.getPlace2Marker().get(selectedPlace);
            if (marker != null) {
                marker.showInfoWindow();
                mapClickListener.onMarkerClick(marker);
            }
            selectedPlace = null;
        }
    }
    /**
     * Icon priority: own place (green) beats favourite tag (red), which beats any other place
     * (azure).
     */
    private void setSimpleMarkerIcon(Marker marker, PlaceDTO placeDTO, String myAuthHash, boolean isFavoriteTagInPlace) {
        try {
            // Свои места
            if (myAuthHash != null && myAuthHash.equalsIgnoreCase(placeDTO.getAuthHash())) {
                marker.setIcon(this.myMarkerIcon);
                // Любимые места
            } else if (isFavoriteTagInPlace) {
                marker.setIcon(this.favoriteMarkerIcon);
                // Иные места
            } else {
                marker.setIcon(this.otherMarkerIcon);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Unable to set marker icon", ex);
        }
    }

    private TileBatchDTO buildRequestTileBatch(VisibleRegion visibleRegion, double zoom) {
        // A new whole zoom level invalidates the cache, since tile indices depend on the zoom.
        if (this.cachedTileBatch.getZoom() != zoom) {
            this.clearTilesCache = true;
        }
        if (clearTilesCache) {
            this.cachedTileBatch.setZoom(zoom);
            this.cachedTileBatch.getTiles().clear();
        }
        double aPow = Math.pow(2, zoom);
        // Tile width in degrees halves with each zoom level: zoom 3 gives 360/8 = 45.
        double tileSize = 360 / aPow; // tile size in degrees

        // Longitude indices use floor and latitude indices ceil. At zoom 3 with farLeft (60, -100)
        // and nearRight (20, 10), x runs from -3 to 0 and y from 1 to 2, giving 8 tiles.
        Double minx = Math.floor(visibleRegion.farLeft.longitude / tileSize);
        Double maxy = Math.ceil(visibleRegion.farLeft.latitude / tileSize);
        Double maxx = Math.floor(visibleRegion.nearRight.longitude / tileSize);
        Double miny = Math.ceil(visibleRegion.nearRight.latitude / tileSize);
        TileBatchDTO minimumTileRequest = new TileBatchDTO();
        minimumTileRequest.setZoom(zoom);
        for (int x = minx.intValue(); x <= maxx.intValue(); x++) {
            for (int y = miny.intValue(); y <= maxy.intValue(); y++) {
                TileDTO requestedTile = new TileDTO(x, y);
                // Only tiles not already cached at this zoom are requested.
                if (!cachedTileBatch.getTiles().contains(requestedTile)) {
                    minimumTileRequest.getTiles().add(requestedTile);
                }
            }
        }
        // Same single-hashtag check as onEvent(PlaceFilterEvent), so a rejected filter is never
        // sent.
        if (filter != null && filter.matches("\\s*\\#[\\w\\d]+\\s*")) {
            minimumTileRequest.setFilter(filter);
        }
        return minimumTileRequest;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MainActivity mainActivity = (MainActivity) activity;
            FragmentNavigationDrawer drawerFragment = mainActivity.getNavigationDrawer();
            // With the navigation drawer open the map menu is not inflated.
            if (drawerFragment != null && drawerFragment.isDrawerOpen()) {
                super.onCreateOptionsMenu(menu, inflater);
                return;
            }
        }
        inflater.inflate(R.menu.menu_map, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_filter);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.action_filter_tag));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                EventBus.getDefault().post(new PlaceFilterEvent(query));
                // Returning false lets the SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Selecting a suggestion with keys acts the same as clicking it.
                return onSuggestionClick(position);
            }

            @Override
            public boolean onSuggestionClick(int position) {
                searchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                // column 1 of the suggestions cursor holds the tag
                String selectedFilter = searchView.getSuggestionsAdapter().getCursor().getString(1);
                EventBus.getDefault().post(new PlaceFilterEvent(selectedFilter));
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (filter != null) {
                    searchView.setQuery(filter, false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search box clears an active filter by posting a null filter
                // event.
                if (filter != null) {
                    EventBus.getDefault().post(new PlaceFilterEvent(null));
                }
                return true;
            }
        });
        // Reopens the search box with the current filter so an active filter stays visible after
        // the menu is rebuilt.
        if (filter != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setQuery(filter, false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        try {
            // Clears markers left from an earlier onMapReady; mapClickListener is then replaced,
            // dropping its old place-marker pairs.
            this.map.clear();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Unable to clear map", ex);
        }
        this.map.setBuildingsEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        mapClickListener = new MapClickListener(getActivity(), map, notificationManager);
        this.map.setOnMarkerClickListener(mapClickListener);
        this.map.setOnMapClickListener(mapClickListener);
        this.map.setOnInfoWindowClickListener(mapClickListener);
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            // runs in ui
            public void onCameraChange(CameraPosition position) {
                // My-location is turned on lazily, on the first camera change after both location
                // permissions are granted.
                if (!map.isMyLocationEnabled() && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
                // Every camera change (pan or zoom) triggers an incremental tile request.
                askTiles();
            }
        });
        // Instance state takes priority; the position saved in onStop is the fallback.
        if (cameraPosition == null) {
            cameraPosition = PrefsUtil.get().getCameraPosition();
        }
        if (cameraPosition != null) {
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom));
            // Cleared after use, so the next onMapReady falls back to the preferences written in
            // onStop.
            cameraPosition = null;
        }
        if (map != null) {
            // The "map_type" preference is stored as a string and parsed here; a non-numeric value
            // throws NumberFormatException.
            int mapType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "1"));
            this.map.setMapType(mapType);
            mapRefresh();
        }
        // A place passed to the host activity's intent is opened as if posted in an
        // UpdatePlacesEvent, moving the camera onto it.
        PlaceDTO placeDTO = (PlaceDTO) getActivity().getIntent().getSerializableExtra("place");
        if (placeDTO != null) {
            onEvent(new UpdatePlacesEvent(placeDTO));
        }
    }
}
