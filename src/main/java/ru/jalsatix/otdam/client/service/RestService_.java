/*
 * Subclass that fills RestService's injected fields and runs its two toast methods on the main
 * thread. getInstance_ builds the single instance on its first call and runs init_ before
 * returning it. init_ resolves both strings, the connectivity service and three concrete client
 * objects.
 */
package ru.jalsatix.otdam.client.service;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.rest.FileRestClient_;
import ru.jalsatix.otdam.client.rest.RestClient_;
import ru.jalsatix.otdam.client.rest.SecureRestClient_;

public final class RestService_
    extends RestService
{

    private Context context_;

    private RestService_(Context context) {
        context_ = context;
    }

    public static RestService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context, so the long-lived instance does not hold the caller's
            // own context; later calls ignore their argument.
            instance_ = new RestService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        noConnectionMessage = resources_.getString(ru.jalsatix.otdam.client.R.string.no_connection);
        serverErrorMessage = resources_.getString(ru.jalsatix.otdam.client.R.string.server_error);
        connectivityManager = ((ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE));
        context = context_;
        restClient = new RestClient_(context_);
        secureRestClient = new SecureRestClient_(context_);
        fileRestClient = new FileRestClient_(context_);
    }

    private static RestService_ instance_;

    @Override
    void showError(final Exception e) {
        // Hands the superclass toast logic to the UI-thread executor with no delay, so showError
        // can be called from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RestService_ .super.showError(e);
            }
        }
        , 0L);
    }

    @Override
    void showNoConnectionError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RestService_ .super.showNoConnectionError();
            }
        }
        , 0L);
    }

}
