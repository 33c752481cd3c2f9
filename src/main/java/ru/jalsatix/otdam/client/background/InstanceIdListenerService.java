/*
 * Restarts push registration whenever the instance ID token is refreshed, so the new token is
 * fetched, stored and sent again.
 */
package ru.jalsatix.otdam.client.background;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Registers again when the push token changes.
 */
public class InstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
