// Stand-in for Google Maps (maps): maps between the screen and the earth. Computes the visible
// region from the camera target and zoom and the view size in pixels with Web Mercator (the
// world is 256 * 2^zoom pixels wide; no tilt or bearing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final double widthPx;
    private final double heightPx;

    Projection(CameraPosition camera, double widthPx, double heightPx) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    public VisibleRegion getVisibleRegion() {
        double worldPx = 256.0 * Math.pow(2.0, camera.zoom);
        // Longitude is linear in x.
        double west;
        double east;
        if (widthPx >= worldPx) {
            west = -180.0;
            east = 180.0;
        } else {
            double halfLng = widthPx / 2.0 / worldPx * 360.0;
            west = camera.target.longitude - halfLng;
            east = camera.target.longitude + halfLng;
        }
        // Mercator y, in radians of the projected axis (the world spans -PI..PI), is linear in pixels.
        double centerY = mercatorY(camera.target.latitude);
        double halfY = heightPx / 2.0 / worldPx * 2.0 * Math.PI;
        double north = latitudeOf(centerY + halfY);
        double south = latitudeOf(centerY - halfY);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    /** asinh(tan(lat)), written odd-symmetric so that latitude 0 maps exactly to 0. */
    static double mercatorY(double latitudeDeg) {
        double t = Math.abs(Math.tan(Math.toRadians(latitudeDeg)));
        return Math.signum(latitudeDeg) * Math.log(t + Math.sqrt(t * t + 1.0));
    }

    /** atan(sinh(y)) in degrees, the inverse of mercatorY. */
    static double latitudeOf(double y) {
        return Math.signum(y) * Math.toDegrees(Math.atan(Math.sinh(Math.abs(y))));
    }
}
