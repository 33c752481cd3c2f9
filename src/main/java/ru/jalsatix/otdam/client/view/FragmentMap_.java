/*
 * Extends FragmentMap with the lifecycle wiring it depends on. During onCreate, and before the
 * superclass runs, it installs its own view-change notifier, takes the location, search and
 * notification managers from the host activity, gets the REST service and restores saved fields.
 * Once the view exists, onViewChanged hooks up the new-place button and calls init(). The camera,
 * tile batch, selected place and filter are saved under fixed bundle keys, and menu items go to
 * their handlers. askTiles and redrawPlaces are posted to the UI thread, while tile updates and
 * activity results run on the background executor.
 */
package ru.jalsatix.otdam.client.view;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.TileBatchDTO;

public final class FragmentMap_
    extends FragmentMap
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Holds the listeners registered during init_ and fires them from onViewCreated, so view
     * lookups happen only after a view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in init_ land on this fragment's notifier.
        // Restoring the previous one afterwards keeps later registrations out of this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, so the null check in onViewChanged
     * also covers a view that is absent.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used when it returns one, and fragment_map is inflated only as a
        // fallback. attachToRoot is false because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_map, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that lookups after the view is destroyed return null instead of views from
        // the old hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() must be non-null here, which holds because onCreate runs after the
        // fragment is attached.
        locationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        searchManager = ((SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE));
        notificationManager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        restService = RestService_.getInstance_(getActivity());
        // Runs after the services are assigned and before super.onCreate, so the superclass
        // already sees the restored camera, tiles, place and filter.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass has handled the view, so onViewChanged and init() work on the
        // finished hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentMap_.FragmentBuilder_ builder() {
        return new FragmentMap_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_action_new_place = ((View) hasViews.internalFindViewById(R.id.action_new_place));
        if (view_action_new_place!= null) {
            view_action_new_place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addNewPlace();
                }
            });
        }
        // Runs on every view creation, including after each recreation, and only after the click
        // listener is set.
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two handled ids. Any other id returns whatever the superclass
        // reports.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_map_refresh) {
            mapRefresh();
        } else {
            if (id == R.id.action_list_view) {
                onListView();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_, and TileBatchDTO and
        // PlaceDTO must be Serializable for the bundle to accept them.
        outState.putParcelable("cameraPosition", cameraPosition);
        outState.putSerializable("cachedTileBatch", cachedTileBatch);
        outState.putSerializable("selectedPlace", selectedPlace);
        outState.putString("filter", filter);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The bundle is null on first creation, so the fields keep their defaults.
        if (savedInstanceState != null) {
            cameraPosition = ((CameraPosition) savedInstanceState.getParcelable("cameraPosition"));
            cachedTileBatch = ((TileBatchDTO) savedInstanceState.getSerializable("cachedTileBatch"));
            selectedPlace = ((PlaceDTO) savedInstanceState.getSerializable("selectedPlace"));
            filter = savedInstanceState.getString("filter");
        }
    }

    void askTiles() {
        // Posted to the UI thread with no delay, so the superclass drawing code may be called from
        // any thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FragmentMap_.super.askTiles();
            }
        }, 0);
    }

    void redrawPlaces(final Set<PlaceDTO> places) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FragmentMap_.super.redrawPlaces(places);
            }
        }, 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The superclass handler runs off the UI thread under serial "putPlace", so tasks sharing
        // that serial run one after another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "putPlace") {
            @Override
            public void execute() {
                try {
                    FragmentMap_.super.onActivityResult(requestCode, resultCode, data);
                } catch (Throwable e) {
                    // Exceptions are handed to the default uncaught handler so a failure inside
                    // the executor still surfaces.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void handleTilesUpdateInBackground(final VisibleRegion visibleRegion, final double zoom) {
        // Id and serial are both "askLightweightTiles", so repeated requests queue behind each
        // other instead of running at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("askLightweightTiles", 0L, "askLightweightTiles") {
            @Override
            public void execute() {
                try {
                    FragmentMap_.super.handleTilesUpdateInBackground(visibleRegion, zoom);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentMap_.FragmentBuilder_, FragmentMap>
    {


        @Override
        public FragmentMap build() {
            // Creates the subclass so the wiring above applies, and attaches the arguments
            // collected by the builder.
            FragmentMap_ fragment_ = new FragmentMap_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
