/*
 * Subclass of PlaceActivity that assigns the location manager and REST service before the parent's
 * onCreate runs. Once a content view is set, it binds nine view fields and two click handlers, and
 * it maps the save menu item to save(). onCreate sets activity_place only after super.onCreate, so
 * onViewChanged runs last and calls the parent's init after every view field is assigned. The
 * options menu is inflated from menu_place before the parent's onCreateOptionsMenu, so the parent
 * receives the already inflated items.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService_;

public final class PlaceActivity_
    extends PlaceActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to this activity's notifier, which is current only for these
        // two calls.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_place);
    }

    /**
     * Runs before super.onCreate, so locationManager and restService are already set when the
     * parent's onCreate runs.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        locationManager = ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
        restService = RestService_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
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
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field stays null if the layout has no view with that id; the assignments do no checks.
        placeName = hasViews.internalFindViewById(R.id.place_name);
        placeDescription = hasViews.internalFindViewById(R.id.place_description);
        placeTags = hasViews.internalFindViewById(R.id.place_tags);
        placePicker = hasViews.internalFindViewById(R.id.place_picker);
        placeLocation = hasViews.internalFindViewById(R.id.place_location);
        placeAttachImage = hasViews.internalFindViewById(R.id.place_attach_image);
        placeDate = hasViews.internalFindViewById(R.id.place_date);
        placeDateSeekBar = hasViews.internalFindViewById(R.id.place_date_seek_bar);
        thumbContainer = hasViews.internalFindViewById(R.id.thumb_list);
        // Looked up again as a plain View so a listener can be set whatever the field's type; a
        // missing view simply gets no listener.
        View view_place_picker = ((View) hasViews.internalFindViewById(R.id.place_picker));
        if (view_place_picker!= null) {
            view_place_picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPlace();
                }
            });
        }
        View view_place_attach_image = ((View) hasViews.internalFindViewById(R.id.place_attach_image));
        if (view_place_attach_image!= null) {
            view_place_attach_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachPhoto();
                }
            });
        }
        // Called after both listeners are set, so init sees a fully bound screen.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_place, menu);
        // The parent's result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets first claim on every item; only if it declines is menu_save checked, and
        // any other id returns false so the framework keeps dispatching.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_save) {
            save();
            return true;
        }
        return false;
    }

}
