package ru.jalsatix.otdam.client.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.jalsatix.otdam.client.R;

/**
 * Sound and vibration of place notifications and the map type, kept in the default preferences
 * that PlacePushHandler and FragmentMap read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
