/*
 * Subclass of UserActivity that assigns the REST service, binds the name and photo views after
 * setContentView, runs loadPerson on a background executor and runs showPerson on the main thread.
 * onCreate sets activity_user after the parent's onCreate, so onViewChanged, and with it init and
 * the load, start only once both view fields are set. The flow is: init calls loadPerson,
 * loadPerson calls getPerson on the executor, and showPerson is posted to the main thread.
 */
package ru.jalsatix.otdam.client.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.PersonDTO;

public final class UserActivity_
    extends UserActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here makes the views exist before init triggers loadPerson.
        setContentView(R.layout.activity_user);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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
        nameView = hasViews.internalFindViewById(R.id.user_name);
        photoView = hasViews.internalFindViewById(R.id.user_photo);
        // init starts loadPerson, which returns at once.
        init();
    }

    @Override
    void showPerson(final PersonDTO person) {
        // showPerson is called from loadPerson's background thread, so the view updates are posted
        // to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserActivity_.super.showPerson(person);
            }

        }, 0L);
    }

    @Override
    void loadPerson(final long personId) {
        // Empty serial: a second load may overlap an earlier one, and their showPerson calls may
        // arrive in either order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    UserActivity_.super.loadPerson(personId);
                } catch (Throwable e) {
                    // Failures, including a failing getPerson, reach the default uncaught handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
