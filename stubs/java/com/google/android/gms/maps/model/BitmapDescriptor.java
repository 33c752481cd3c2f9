// Stand-in for Google Maps (maps.model): a marker image, kept as either a default-marker hue or
// a bitmap (getters let a test tell them apart).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** The default-marker hue, or NaN for a bitmap icon. */
    public float getHue() {
        return hue;
    }

    /** The bitmap, or null for a default-marker hue. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isDefaultMarker() {
        return bitmap == null;
    }

    @Override
    public String toString() {
        return bitmap == null ? "BitmapDescriptor{hue=" + hue + "}" : "BitmapDescriptor{bitmap=" + bitmap + "}";
    }
}
