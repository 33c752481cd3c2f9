// Stand-in for Google Play services instance id: issues the push token on this machine. A
// random UUID-based token is made on first use and kept in the SharedPreferences file
// "gms_instance_id", so it stays the same for the install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private static final String PREFS = "gms_instance_id";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = "iid-" + UUID.randomUUID();
                if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
                    throw new IOException("could not store the instance id token");
                }
            }
            return token;
        }
    }
}
