// Stand-in for Google Maps (maps.model): a marker on a GoogleMap. Equal only to itself.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side a marker talks to (GoogleMap gives one to each marker it adds). */
    public interface Owner {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Owner owner;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    /** A null icon means the default marker. */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    /** Takes the marker off its map; a second call does nothing. */
    public void remove() {
        owner.removeMarker(this);
    }
}
