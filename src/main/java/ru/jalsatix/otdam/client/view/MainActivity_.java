/*
 * Subclass of MainActivity that fills its fields before the parent's onCreate runs and looks up
 * the navigation drawer once a content view is set. It also moves four parent methods off the
 * calling thread: one onto the main thread and three onto a background executor. onCreate makes
 * this activity's view-change notifier current while init_ registers the activity as its listener.
 * As a result, every setContentView overload ends in onViewChanged, which then calls the parent's
 * init with all injected fields ready. Calls to requestLocationUpdates, updateDevice, initialLoad
 * and viewPlace return at once, and the parent bodies run later.
 */
package ru.jalsatix.otdam.client.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.ChatDao_;
import ru.jalsatix.otdam.client.service.RestService_;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only around init_ and super.onCreate, so the listener
        // registration in init_ lands on this activity's notifier; the previous notifier is put
        // back right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the parent's onCreate has returned, so onViewChanged fires last and the
        // parent's onCreate cannot yet rely on navigationDrawer.
        setContentView(R.layout.activity_main);
    }

    /**
     * Runs before super.onCreate: two string arrays from resources, the notification service, and
     * the instances from RestService_.getInstance_ and ChatDao_.getInstance_ are all assigned
     * before any parent code sees them.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getResources();
        fragmentTitles = resources_.getStringArray(R.array.fragment_titles);
        fragmentTitlesHided = resources_.getStringArray(R.array.fragment_titles_hided);
        notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
        restService = RestService_.getInstance_(this);
        chatDao = ChatDao_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies only after the parent has set the view, so lookups by id in
        // onViewChanged find existing views.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong view type fails with ClassCastException where the result is
        // assigned, not here.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The drawer fragment is declared in activity_main, so it exists once the content view is set.
        navigationDrawer = ((FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        // The parent's init is reached only from here, after the drawer lookup, so it may use
        // navigationDrawer.
        init();
    }

    @Override
    void requestLocationUpdates() {
        // Hands the parent's method to the main thread with no delay instead of running it in the
        // caller's frame.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.requestLocationUpdates();
            }

        }, 0L);
    }

    @Override
    public void updateDevice(final Location location) {
        // Serial name "updateDevice" makes these tasks run one after another, so two location
        // updates never run the parent body at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "updateDevice") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.updateDevice(location);
                } catch (Throwable e) {
                    // Any throwable from the parent body is passed to the default uncaught handler
                    // instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void initialLoad() {
        // Empty serial: initialLoad may run in parallel with other background tasks and has no
        // ordering against updateDevice.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.initialLoad();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void viewPlace(final Long placeId) {
        // Returns before the parent looks the place up; the boxed placeId is passed on unchecked,
        // null included.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.viewPlace(placeId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
