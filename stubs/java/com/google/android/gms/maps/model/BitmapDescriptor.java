// Stand-in for Google Maps (maps.model): a marker image; a default marker keeps its hue, a bitmap
// icon has none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The default-marker hue, or NaN for a bitmap icon. */
    public float getHue() {
        return hue;
    }
}
