/*
 * An AndroidAnnotations subclass of DetailActivity. It sets restService and the valid_until text
 * before the parent's onCreate, inflates activity_detail, binds the detail views once the content
 * is set and then runs init(). Menu items go to the three handlers here only if the parent's
 * handler declines them. Three callbacks are posted to the main thread through UiThreadExecutor,
 * and the two place operations run on BackgroundExecutor, each under its own serial name.
 */
package ru.jalsatix.otdam.client.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService_;

public final class DetailActivity_
    extends DetailActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While the parent's onCreate runs, views report to this activity's notifier; the previous
        // one is put back after it returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Sets the injected fields before super.onCreate, so the parent's onCreate already sees
        // them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating through the overridden setContentView triggers onViewChanged and, from there,
        // init().
        setContentView(R.layout.activity_detail);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getResources();
        // Read from resources once, before any of the parent's code runs.
        validUntil = resources_.getString(R.string.valid_until);
        restService = RestService_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification follows the parent's call, so the lookups in onViewChanged see the new
        // layout.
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
        // The cast is unchecked; asking for the wrong view type throws ClassCastException at the
        // assignment.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field stays null if the layout has no view with its id.
        progressBar = hasViews.internalFindViewById(R.id.details_progress);
        titleView = hasViews.internalFindViewById(R.id.details_title);
        timeView = hasViews.internalFindViewById(R.id.details_time);
        descriptionView = hasViews.internalFindViewById(R.id.details_description);
        imageList = hasViews.internalFindViewById(R.id.details_image_list);
        tagList = hasViews.internalFindViewById(R.id.details_tag_list);
        chatButton = hasViews.internalFindViewById(R.id.action_detail_chat);
        // The same id gives both chatButton and the click target; without it, chatButton is null
        // and no listener is set.
        View view_action_detail_chat = ((View) hasViews.internalFindViewById(R.id.action_detail_chat));
        if (view_action_detail_chat!= null) {
            view_action_detail_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chat();
                }
            });
        }
        // init runs only once every view field has been bound.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before DetailActivity.onCreateOptionsMenu looks up the remove and abuse items.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles the item first; only items it leaves unhandled reach the three checks
        // below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.action_detail_show_map) {
            onMap();
            return true;
        }
        if (itemId_ == R.id.action_detail_abuse) {
            abuse();
            return true;
        }
        if (itemId_ == R.id.action_detail_remove) {
            remove();
            return true;
        }
        return false;
    }

    @Override
    void placeNotFound() {
        // Posted to the main thread, so it can be called from a background task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DetailActivity_.super.placeNotFound();
            }

        }, 0L);
    }

    @Override
    void updatePlaceInfo() {
        // Updating the shown place is likewise posted to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DetailActivity_.super.updatePlaceInfo();
            }

        }, 0L);
    }

    @Override
    void afterRemove() {
        // The work after a removal is also posted to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DetailActivity_.super.afterRemove();
            }

        }, 0L);
    }

    @Override
    void removePlace() {
        // The serial name removePlace makes repeated removals run one after another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "removePlace") {

            @Override
            public void execute() {
                try {
                    DetailActivity_.super.removePlace();
                } catch (Throwable e) {
                    // Failures go to the default uncaught-exception handler instead of being lost
                    // with the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void loadPlace(final Long placeId) {
        // loadPlace tasks are serialised under their own name, and the id is captured as final for
        // the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "loadPlace") {

            @Override
            public void execute() {
                try {
                    DetailActivity_.super.loadPlace(placeId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
