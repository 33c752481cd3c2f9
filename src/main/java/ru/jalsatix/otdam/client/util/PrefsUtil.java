/*
 * Keeps the person, the device registration, the favourite tags, the map view and the open chat in
 * one process-wide object, loaded from a private SharedPreferences file when init runs. The camera
 * position, visible region, last known location and tag list are stored as Gson JSON strings.
 * save() commits every field except activeChatId in a single edit. getPlaceAuthHash derives its
 * value from personId alone.
 */
package ru.jalsatix.otdam.client.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored state. Setters change it in memory; save() writes it all to
 * SharedPreferences, which init() reads back on the next start.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "ru.jalsatix.otdam.client.prefs";

    /**
     * Null until init runs; after that, get() returns the object built by the latest init.
     */
    private static PrefsUtil instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    /**
     * 0 stands for nobody signed in, and getPlaceAuthHash checks for it.
     */
    private long personId;
    /**
     * A Long, so that null can mean no device is registered. save removes the key instead of
     * writing a number.
     */
    private Long deviceId;
    private String passCode;
    private String regId;
    private String authSystem;
    private String personName;
    private String personPhoto;
    private List<String> tags;
    private String mapFilter;
    private CameraPosition cameraPosition;
    private VisibleRegion visibleRegion;
    private LatLng lastKnownLocation;
    /**
     * Never written by save, so it lives only in memory and starts at 0 on each new instance.
     */
    private long activeChatId;

    private PrefsUtil(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        personId = prefs.getLong("personId", 0);
        // getLong needs a default, so contains is used to tell a missing id from a stored one and
        // keep deviceId null until one has been saved.
        deviceId = prefs.contains("deviceId") ? prefs.getLong("deviceId", 0) : null;
        passCode = prefs.getString("passCode", null);
        regId = prefs.getString("regId", null);
        authSystem = prefs.getString("authSystem", null);
        personName = prefs.getString("personName", null);
        personPhoto = prefs.getString("personPhoto", null);
        // A missing key reads as "[]", which gives an empty list. The TypeToken lets Gson build an
        // ArrayList of String despite type erasure.
        tags = gson.fromJson(prefs.getString("tags", "[]"), new TypeToken<ArrayList<String>>() {}.getType());
        mapFilter = prefs.getString("mapFilter", null);
        // With no stored value, Gson receives null and returns null, so each of these three fields
        // starts as null.
        cameraPosition = gson.fromJson(prefs.getString("cameraPosition", null), CameraPosition.class);
        visibleRegion = gson.fromJson(prefs.getString("visibleRegion", null), VisibleRegion.class);
        lastKnownLocation = gson.fromJson(prefs.getString("lastKnownLocation", null), LatLng.class);
    }

    /**
     * Called by the Application at start.
     */
    public static void init(Context context) {
        // The application context is used so that the static instance does not hold on to an
        // Activity.
        instance = new PrefsUtil(context.getApplicationContext());
    }

    public static PrefsUtil get() {
        return instance;
    }

    /**
     * synchronized, so concurrent calls run one at a time.
     */
    public synchronized void save() {
        // A null object is passed as a null string; SharedPreferences treats putString with null
        // as removing the key, so the next load sees it as missing.
        SharedPreferences.Editor editor = prefs.edit()
                .putLong("personId", personId)
                .putString("passCode", passCode)
                .putString("regId", regId)
                .putString("authSystem", authSystem)
                .putString("personName", personName)
                .putString("personPhoto", personPhoto)
                .putString("tags", gson.toJson(tags))
                .putString("mapFilter", mapFilter)
                .putString("cameraPosition", cameraPosition != null ? gson.toJson(cameraPosition) : null)
                .putString("visibleRegion", visibleRegion != null ? gson.toJson(visibleRegion) : null)
                .putString("lastKnownLocation", lastKnownLocation != null ? gson.toJson(lastKnownLocation) : null);
        if (deviceId != null) {
            editor.putLong("deviceId", deviceId);
        } else {
            editor.remove("deviceId");
        }
        // commit writes synchronously and blocks the calling thread until the file is written.
        editor.commit();
    }

    /**
     * 0 when nobody is signed in.
     */
    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getAuthSystem() {
        return authSystem;
    }

    public void setAuthSystem(String authSystem) {
        this.authSystem = authSystem;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonPhoto() {
        return personPhoto;
    }

    public void setPersonPhoto(String personPhoto) {
        this.personPhoto = personPhoto;
    }

    /**
     * The favourite tags, a live list: callers change it and then call save().
     */
    public List<String> getTags() {
        return tags;
    }

    public String getMapFilter() {
        return mapFilter;
    }

    public void setMapFilter(String mapFilter) {
        this.mapFilter = mapFilter;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    public void setVisibleRegion(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public LatLng getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(LatLng lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    /**
     * The person whose chat is open, 0 when none is.
     */
    public long getActiveChatId() {
        return activeChatId;
    }

    public void setActiveChatId(long activeChatId) {
        this.activeChatId = activeChatId;
    }

    /**
     * The mark the server puts on the signed-in person's places: the hex SHA-256 of the person
     * id. Null when nobody is signed in.
     */
    public String getPlaceAuthHash() {
        // No digest is made for the signed-out value 0.
        if (personId == 0) {
            return null;
        }
        try {
            StringBuilder hash = new StringBuilder();
            // The decimal text of the id is hashed as UTF-8, and each digest byte is written as
            // two lowercase hex digits, 64 characters in all.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(personId).getBytes("UTF-8"))) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java requires every platform to support SHA-256 and UTF-8, so these checked
            // exceptions are wrapped in an unchecked one instead of being declared.
            throw new IllegalStateException(e);
        }
    }
}
