/*
 * Lists the places around the map's last visible region, fetched from the server tile by tile
 * under an optional hashtag filter. onStart registers with EventBus and calls loadPlaces, which
 * reads the stored region and zoom from PrefsUtil and starts handleTilesUpdateInBackground. That
 * method builds a tile batch, asks RestService for it, and passes the reply to
 * notifyDataSetChanged on the UI thread, which refills the list. The search view in the options
 * menu posts PlaceFilterEvent, and onEvent checks the tag, stores it and reloads. The places list
 * is shared by the adapter, the item click listener and each reload.
 */
package ru.jalsatix.otdam.client.view;

import android.app.SearchManager;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.PlaceFilterEvent;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;
import ru.jalsatix.otdam.model.TileDTO;

@EFragment(R.layout.fragment_list)
public class FragmentList extends Fragment {

    @ViewById(R.id.place_list)
    ListView listView;

    @ViewById(R.id.place_list_empty)
    TextView emptyView;

    @SystemService
    SearchManager searchManager;
    /**
     * Assigned only in onCreateOptionsMenu when the drawer is closed; until then it is null and
     * onEvent ignores filter events.
     */
    private SearchView searchView;

    @Bean
    RestService restService;

    /**
     * Null means no filter; read from prefs in init and replaced by every handled
     * PlaceFilterEvent, even one whose tag fails the pattern, though such a value is neither saved
     * nor sent.
     */
    private String filter;

    /**
     * Never reassigned, only cleared and refilled, because the adapter and the click listener hold
     * this same instance.
     */
    private final List<PlaceDTO> places = new ArrayList<>();
    private PlaceListAdapter listAdapter;
    private Snackbar snackbar;


    @AfterViews
    void init() {

        // Read before the menu is built, because onCreateOptionsMenu uses it to open the search
        // view already filled in.
        this.filter = PrefsUtil.get().getMapFilter();
        setHasOptionsMenu(true);

        listAdapter = new PlaceListAdapter(getActivity(), places);
        listView.setAdapter(listAdapter);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DetailActivity_.class);
                // The position indexes places directly, which lines up with the rows because the
                // adapter wraps this same list.
                intent.putExtra("place_argument", places.get(position));
                getActivity().startActivity(intent);
            }
        });

        // Built once and then only shown or dismissed by notifyDataSetChanged; the action has no
        // handler of its own, and a Snackbar hides itself when its action is tapped.
        snackbar = Snackbar
            .make(listView, R.string.place_too_many, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means filter events arrive only while the
        // fragment is started.
        EventBus.getDefault().register(this);
        loadPlaces();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @UiThread
    void loadPlaces() {

        //remove previous calls
        BackgroundExecutor.cancelAll("loadPlaces", false);

        // zoom stays 0 when no camera position is stored, and the guard below then skips the load.
        VisibleRegion visibleRegion = PrefsUtil.get().getVisibleRegion();
        double zoom = 0;
        if (PrefsUtil.get().getCameraPosition() != null) {
            zoom = PrefsUtil.get().getCameraPosition().zoom;
        }

        // A missing region, zero zoom, or a region centre with latitude or longitude exactly 0
        // loads nothing and leaves the current list as it is.
        if (visibleRegion != null && zoom > 0
            && visibleRegion.latLngBounds.getCenter().latitude != 0
            && visibleRegion.latLngBounds.getCenter().longitude != 0) {

            handleTilesUpdateInBackground(visibleRegion, zoom, filter);
        }

    }

    /**
     * The id lets loadPlaces cancel a pending call, and the serial runs the calls one at a time in
     * order.
     */
    @Background(id = "loadPlaces", serial = "loadPlaces")
    void handleTilesUpdateInBackground(VisibleRegion visibleRegion, double zoom, String filter) {

        TileBatchDTO requestTileBatch = buildRequestTileBatch(visibleRegion, zoom, filter);
        // An empty batch, for example when the left index exceeds the right one, or a null reply
        // returns early and keeps the old list.
        if (requestTileBatch == null || requestTileBatch.getTiles().isEmpty()) {
            return;
        }

        TileBatchDTO responseTileBatch = restService.askTiles(requestTileBatch);
        if (responseTileBatch == null) {
            return;
        }

        notifyDataSetChanged(responseTileBatch);
    }

    @UiThread
    void notifyDataSetChanged(TileBatchDTO responseTileBatch) {

        // The list is rebuilt on the UI thread, in the same step that notifies the adapter.
        synchronized (places) {
            places.clear();
            for (TileDTO tile : responseTileBatch.getTiles()) {
                for (PlaceDTO place : tile.getPlaces()) {
                    places.add(place);
                }
            }
        }
        listAdapter.notifyDataSetChanged();

        // At 100 or more places the snackbar is shown; fewer places hide it again.
        if (places.size() >= 100) {
            snackbar.show();
        } else {
            snackbar.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaceFilterEvent event) {
        if (searchView != null) {
            searchView.setQuery(event.getFilter(), false);

            filter = event.getFilter();
            // The pattern allows optional spaces, '#', one or more word characters, then optional
            // spaces: "#food" passes, "food" fails. A null filter goes to the else branch, which
            // clears the saved filter and reloads.
            if (filter != null && !filter.matches("\\s*\\#[\\w\\d]+\\s*")) {
                Toast.makeText(getActivity(), getString(R.string.error_invalid_tags), Toast.LENGTH_LONG).show();

            } else {
                PrefsUtil.get().setMapFilter(filter);
                loadPlaces();

                Toast.makeText(getActivity(), filter != null
                    ? getString(R.string.search_by_tag) + " " + filter
                    : getString(R.string.search_cleared), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private TileBatchDTO buildRequestTileBatch(VisibleRegion visibleRegion, double zoom, String filter) {
        // Tiles are square in degrees: at zoom 2 each side is 360/4 = 90. With farLeft at (lat 50,
        // lng -100) and nearRight at (lat -20, lng 10): left = floor(-100/90) = -2, top =
        // ceil(50/90) = 1, right = floor(10/90) = 0, bottom = ceil(-20/90) = 0. That gives
        // longitudes -2..0 and latitudes 0..1, six tiles.
        double worldTileSize = 360 / Math.pow(2, zoom);
        Double tileTopIndex, tileLeftIndex, tileRightIndex, tileBottomIndex;
        tileLeftIndex = Math.floor(visibleRegion.farLeft.longitude / worldTileSize);
        tileTopIndex = Math.ceil(visibleRegion.farLeft.latitude / worldTileSize);
        tileRightIndex = Math.floor(visibleRegion.nearRight.longitude / worldTileSize);
        tileBottomIndex = Math.ceil(visibleRegion.nearRight.latitude / worldTileSize);

        TileBatchDTO requestTileBatch = new TileBatchDTO();
        requestTileBatch.setZoom(zoom);
        for (int iLng = tileLeftIndex.intValue(); iLng <= tileRightIndex.intValue(); iLng++) {
            for (int iLat = tileBottomIndex.intValue(); iLat <= tileTopIndex.intValue(); iLat++) {
                requestTileBatch.getTiles().add(new TileDTO(iLng, iLat));
            }
        }

        // The same pattern as onEvent decides this, so a tag that fails it is left out of the
        // request.
        if (filter != null && filter.matches("\\s*\\#[\\w\\d]+\\s*")) {
            requestTileBatch.setFilter(filter);
        }

        return requestTileBatch;
    }


    @OptionsItem(R.id.action_list_refresh)
    void listRefresh() {
        loadPlaces();
    }

    @OptionsItem(R.id.action_list_map)
    void onListView() {
        ((MainActivity) getActivity()).onNavigationDrawerItemSelected(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentNavigationDrawer navigationDrawer =
                ((MainActivity)activity).getNavigationDrawer();

            // While the drawer is open the list menu is not inflated, and searchView keeps
            // whatever it was before.
            if (navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
                super.onCreateOptionsMenu(menu, inflater);
                return;
            }
        }

        inflater.inflate(R.menu.menu_list, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_filter);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager
            .getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.action_filter_tag));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                EventBus.getDefault().post(new PlaceFilterEvent(s));
                // Returning false leaves the SearchView's own submit handling in place after the
                // event is posted.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // A selection is handled just like a click, so moving onto a suggestion applies it
                // at once.
                return onSuggestionClick(position);
            }

            @Override
            public boolean onSuggestionClick(int position) {
                searchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                // Column 1 of the suggestion cursor is taken as the tag text.
                String filter = searchView.getSuggestionsAdapter().getCursor().getString(1);
                EventBus.getDefault().post(new PlaceFilterEvent(filter));
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (filter != null) {
                    searchView.setQuery(filter, false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (filter != null) {
                    // Closing the search with an active filter posts a null filter, which onEvent
                    // turns into clearing the saved filter and reloading.
                    EventBus.getDefault().post(new PlaceFilterEvent(null));
                }
                return true;
            }
        });

        // When the menu is rebuilt while a filter is active, the search view is expanded and
        // refilled with it.
        if (filter != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setQuery(filter, false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

}
