// Stand-in for Google Play services (location): receives fixes from the fused location API.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
