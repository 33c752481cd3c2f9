package ru.jalsatix.otdam.client.background;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.TokenRefreshEvent;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;

/**
 * Gets the push token, stores it, tells the login screen and sends the device to the server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this)
                    .getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            PrefsUtil.get().setRegId(token);
            PrefsUtil.get().save();
            EventBus.getDefault().post(new TokenRefreshEvent());
            // Stores the returned device id and pass code as the place pushes do.
            PlacePushHandler_.getInstance_(this).updateDevice(new DeviceBuilder(this).build());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
