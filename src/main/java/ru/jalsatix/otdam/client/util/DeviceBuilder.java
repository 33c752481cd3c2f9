/*
 * Fills a DeviceDTO with the device id, pass code, registration id, person id and tags held in
 * PrefsUtil, and adds a latitude and longitude when one is known. The builder keeps only the
 * optional location between calls, and build reads the stored values at the moment it is called.
 */
package ru.jalsatix.otdam.client.util;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ru.jalsatix.otdam.model.DeviceDTO;

/**
 * Builds the device sent with every request from what PrefsUtil holds; a location given with
 * setLocation replaces the last known one.
 */
public class DeviceBuilder {

    private Location location;

    public DeviceBuilder(Context context) {
    }

    public DeviceBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    public DeviceDTO build() {
        // PrefsUtil.init must already have run, because get() returns the static instance, which
        // is null until then.
        PrefsUtil prefs = PrefsUtil.get();
        DeviceDTO device = new DeviceDTO();
        device.setId(prefs.getDeviceId());
        device.setPassCode(prefs.getPassCode());
        device.setRegId(prefs.getRegId());
        device.setPersonId(prefs.getPersonId());
        // The tags are copied into a new list, so changing the DTO's list leaves the list that
        // PrefsUtil saves untouched.
        device.setTags(new ArrayList<>(prefs.getTags()));
        // A location set on this builder wins over the stored last known one. With neither,
        // latitude and longitude are left unset.
        if (location != null) {
            device.setLatitude(location.getLatitude());
            device.setLongitude(location.getLongitude());
        } else if (prefs.getLastKnownLocation() != null) {
            LatLng lastKnownLocation = prefs.getLastKnownLocation();
            device.setLatitude(lastKnownLocation.latitude);
            device.setLongitude(lastKnownLocation.longitude);
        }
        return device;
    }
}
