/*
 * Subclass of FragmentList that binds the list and empty views, sets the search manager and REST
 * service before super.onCreate runs, maps two menu items to methods, and moves three calls onto
 * the right thread. loadPlaces and notifyDataSetChanged are reposted to the UI thread.
 * handleTilesUpdateInBackground runs on the background executor and hands any throwable to the
 * thread's default uncaught handler. The notifier wiring follows the same order as the other
 * fragments: register during onCreate, notify after the view is created, then onViewChanged looks
 * up the views and calls init.
 */
package ru.jalsatix.otdam.client.view;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.VisibleRegion;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.TileBatchDTO;

public final class FragmentList_
    extends FragmentList
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        listView = null;
        emptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate, so searchManager and restService are already set when
        // FragmentList's own onCreate and init read them; the activity must be attached at this
        // point for getActivity() to work.
        searchManager = ((SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE));
        restService = RestService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentList_.FragmentBuilder_ builder() {
        return new FragmentList_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = hasViews.internalFindViewById(R.id.place_list);
        emptyView = hasViews.internalFindViewById(R.id.place_list_empty);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh and map items are consumed here and report true; any other id falls through
        // to the superclass, whose result is returned unchanged.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_list_refresh) {
            listRefresh();
        } else {
            if (id == R.id.action_list_map) {
                onListView();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    void loadPlaces() {
        // The superclass body always runs on the UI thread, whichever thread called loadPlaces, so
        // it may touch views safely from a background caller.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FragmentList_.super.loadPlaces();
            }
        }, 0L);
    }

    @Override
    void notifyDataSetChanged(final TileBatchDTO responseTileBatch) {
        // responseTileBatch is final so the Runnable can capture it; the adapter update inside
        // super.notifyDataSetChanged therefore happens on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FragmentList_.super.notifyDataSetChanged(responseTileBatch);
            }
        }, 0L);
    }

    @Override
    void handleTilesUpdateInBackground(final VisibleRegion visibleRegion, final double zoom, final String filter) {
        // The id "loadPlaces" lets loadPlaces cancel queued runs through BackgroundExecutor.cancelAll.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadPlaces", 0L, "loadPlaces") {
            @Override
            public void execute() {
                try {
                    FragmentList_.super.handleTilesUpdateInBackground(visibleRegion, zoom, filter);
                } catch (Throwable e) {
                    // A throwable is not swallowed: it is handed to the default uncaught exception
                    // handler as if this thread had died, which on Android normally ends the
                    // process.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentList_.FragmentBuilder_, FragmentList>
    {


        @Override
        public FragmentList build() {
            // build returns the binding subclass typed as FragmentList, so callers get a fragment
            // whose views will be wired, carrying the arguments gathered by the builder.
            FragmentList_ fragment_ = new FragmentList_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
