// Stand-in for Google Maps (maps.model): where the map camera looks (target and zoom).
// Parcelable so it can be kept in a Bundle.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the Google Maps class, this has no tilt or bearing and no equals or hashCode, so
 * positions with the same target and zoom are not equal.
 */
public final class CameraPosition implements Parcelable {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(target.latitude);
        dest.writeDouble(target.longitude);
        dest.writeFloat(zoom);
    }

    public static final Parcelable.Creator<CameraPosition> CREATOR =
            new Parcelable.Creator<CameraPosition>() {
                @Override
                public CameraPosition createFromParcel(Parcel in) {
                    double lat = in.readDouble();
                    double lng = in.readDouble();
                    return new CameraPosition(new LatLng(lat, lng), in.readFloat());
                }

                @Override
                public CameraPosition[] newArray(int size) {
                    return new CameraPosition[size];
                }
            };
}
