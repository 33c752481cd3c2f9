// Stand-in for Google Play services (location): entry point of the location APIs. The fused
// location API hands the LocationManager's last known fix (GPS, then network, then passive) to
// the listener, posted on the main looper, once per request.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.IdentityHashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {
    }

    private static final class Fused implements FusedLocationProviderApi {

        private static final String[] PROVIDERS = {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};

        /** Deliveries posted and not yet run, by listener. */
        private final Map<LocationListener, Delivery> pending = new IdentityHashMap<>();

        /** One posted hand-over of a fix; the handler is made per delivery for the current main looper. */
        private final class Delivery implements Runnable {
            final Handler handler = new Handler(Looper.getMainLooper());
            final GoogleApiClient client;
            final LocationListener listener;
            final Location fix;

            Delivery(GoogleApiClient client, LocationListener listener, Location fix) {
                this.client = client;
                this.listener = listener;
                this.fix = fix;
            }

            @Override
            public void run() {
                synchronized (pending) {
                    if (pending.get(listener) != this) {
                        return;
                    }
                    pending.remove(listener);
                }
                if (client.isConnected()) {
                    listener.onLocationChanged(fix);
                }
            }

            void cancel() {
                handler.removeCallbacks(this);
            }
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                                                            LocationRequest request,
                                                            LocationListener listener) {
            // The Google Play services API throws IllegalStateException for a client that is not
            // connected; this stub skips the request silently and still returns success.
            if (client.isConnected()) {
                Location fix = lastKnownLocation(client.getContext());
                if (fix != null) {
                    Delivery delivery = new Delivery(client, listener, fix);
                    synchronized (pending) {
                        Delivery old = pending.put(listener, delivery);
                        if (old != null) {
                            old.cancel();
                        }
                    }
                    // The fix is posted to the main looper whichever thread calls. The Google Play
                    // services call with a listener delivers on the calling thread's looper
                    // instead.
                    delivery.handler.post(delivery);
                }
            }
            return new PendingResult<>(new Status(Status.SUCCESS_CODE, null));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                                                           LocationListener listener) {
            synchronized (pending) {
                Delivery old = pending.remove(listener);
                if (old != null) {
                    old.cancel();
                }
            }
            return new PendingResult<>(new Status(Status.SUCCESS_CODE, null));
        }

        /** The first non-null last known fix; null without permission or without any fix. */
        private static Location lastKnownLocation(Context context) {
            LocationManager manager = context == null ? null
                    : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            try {
                for (String provider : PROVIDERS) {
                    Location location;
                    try {
                        location = manager.getLastKnownLocation(provider);
                    } catch (IllegalArgumentException unknownProvider) {
                        location = null;
                    }
                    if (location != null) {
                        return new Location(location);
                    }
                }
            } catch (SecurityException noPermission) {
                return null;
            }
            return null;
        }
    }
}
