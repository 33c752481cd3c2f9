/*
 * Subclass that fills the fields PlacePushHandler expects and moves its calls onto the right
 * threads. getInstance_ builds one shared instance on the application context, and init_ sets
 * notificationManager, restService and context. handlePlace is posted to the UI thread, while
 * getPlace and updateDevice are queued on BackgroundExecutor under their serial keys. Each
 * background task catches any Throwable and hands it to the default uncaught-exception handler, so
 * a failure is reported rather than lost.
 */
package ru.jalsatix.otdam.client.background;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

public final class PlacePushHandler_
    extends PlacePushHandler
{

    private Context context_;
    private static PlacePushHandler_ instance_;

    private PlacePushHandler_(Context context) {
        context_ = context;
    }

    public static PlacePushHandler_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is cleared while the bean initialises and restored afterwards, so
            // init_ is not tied to whichever view was being built.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, not the caller's, since this instance outlives any
            // one activity.
            instance_ = new PlacePushHandler_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        restService = RestService_.getInstance_(context_);
        context = context_;
    }

    @Override
    void handlePlace(final PlaceDTO place, final Bitmap imageBitmap) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlacePushHandler_.super.handlePlace(place, imageBitmap);
            }

        }
, 0L);
    }

    @Override
    void getPlace(final RequestDTO<PlaceDTO> request, final String mapImage) {
        // The third argument is the serial key; tasks with the same key run one at a time in
        // submission order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "getPlace") {


            @Override
            public void execute() {
                try {
                    PlacePushHandler_.super.getPlace(request, mapImage);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    @Override
    void updateDevice(final DeviceDTO device) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "updateDevice") {


            @Override
            public void execute() {
                try {
                    PlacePushHandler_.super.updateDevice(device);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

}
