package it.lannora.gt13_9;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings of res/xml/preferences.xml, kept in the default shared preferences
 * that GcmIntentService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This preference API is deprecated, hence the suppressed warning, and values land in the
        // default shared preferences.
        addPreferencesFromResource(R.xml.preferences);
    }
}
