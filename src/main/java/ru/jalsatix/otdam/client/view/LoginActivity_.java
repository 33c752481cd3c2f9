/*
 * Subclass of LoginActivity that binds the sign-in screen's views and routes its work onto the
 * right threads. onCreate registers this activity on its own notifier, gets the REST service and
 * sets the activity_login layout. Every setContentView variant then fires the notifier, so
 * onViewChanged binds five views, attaches the two sign-in click handlers and calls init. Auth
 * results, revocations and the progress dialog are reposted to the UI thread. The token requests
 * and revokeAuth run on the background executor, where any throwable is passed to the default
 * uncaught handler.
 */
package ru.jalsatix.otdam.client.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.AuthDTO;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unlike in the fragments, setContentView runs after the old notifier is restored; the
        // overrides below fire onViewChangedNotifier_, the instance's own, so they still reach the
        // registration made in init_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_login);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so LoginActivity's own onCreate can already use restService.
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
        // Unlike the fragments, there is no cached content view; the lookup goes straight through
        // the activity.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textViewSignIn = hasViews.internalFindViewById(R.id.textViewSignIn);
        googleLoginButton = hasViews.internalFindViewById(R.id.google_sign_in_button);
        vkLoginButton = hasViews.internalFindViewById(R.id.vk_sign_in_button);
        textViewGcmReg = hasViews.internalFindViewById(R.id.textViewGcmReg);
        progressBarGcmReg = hasViews.internalFindViewById(R.id.progressBarGcmReg);
        // The button is looked up again as a plain View; a layout without this button, or the VK
        // one below, gets no click handler, and the null check keeps that from failing.
        View view_google_sign_in_button = ((View) hasViews.internalFindViewById(R.id.google_sign_in_button));
        if (view_google_sign_in_button!= null) {
            view_google_sign_in_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGoogleSignInButtonClick();
                }
            });
        }
        View view_vk_sign_in_button = ((View) hasViews.internalFindViewById(R.id.vk_sign_in_button));
        if (view_vk_sign_in_button!= null) {
            view_vk_sign_in_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVkSignInButtonClick();
                }
            });
        }
        // init runs after every setContentView call, so setting the content again rebinds the
        // views and runs init once more.
        init();
    }

    @Override
    void googleAuthSuccess(final DeviceDTO device, final GoogleSignInAccount googleAccount) {
        // Each UI-thread wrapper captures its arguments as finals in a Runnable, so the superclass
        // method may be called from a background task and still touch views on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.googleAuthSuccess(device, googleAccount);
            }

        }, 0L);
    }

    @Override
    void vkAuthSuccess(final DeviceDTO device) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.vkAuthSuccess(device);
            }

        }, 0L);
    }

    @Override
    void revokeGoogleAuth(final DeviceDTO device) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.revokeGoogleAuth(device);
            }

        }, 0L);
    }

    @Override
    void revokeVkAuth(final DeviceDTO device) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.revokeVkAuth(device);
            }

        }, 0L);
    }

    @Override
    void startProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.startProgressDialog();
            }

        }, 0L);
    }

    @Override
    void stopProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.stopProgressDialog();
            }

        }, 0L);
    }

    @Override
    void requestGoogleAuthToken(final GoogleSignInAccount googleAccount) {
        // Both token requests share the serial key authDevice, so BackgroundExecutor runs them one
        // after another; for example, a VK request queued while a Google request is running waits
        // for it to finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "authDevice") {

            @Override
            public void execute() {
                try {
                    LoginActivity_.super.requestGoogleAuthToken(googleAccount);
                } catch (Throwable e) {
                    // As in the other background wrappers, a throwable reaches the default
                    // uncaught handler rather than being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void requestVkAuthToken(final RequestDTO<AuthDTO> requestDTO, final DeviceDTO currentDevice) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "authDevice") {

            @Override
            public void execute() {
                try {
                    LoginActivity_.super.requestVkAuthToken(requestDTO, currentDevice);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void revokeAuth() {
        // revokeAuth has its own serial key, so it is not queued behind the authDevice tasks and
        // may run alongside them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "revokeAuth") {

            @Override
            public void execute() {
                try {
                    LoginActivity_.super.revokeAuth();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
