/*
 * Inflates the preference screen from R.xml.settings into a PreferenceActivity, which saves each
 * change the user makes with no further code here.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jn.jmobilemediaapp.musicplayer.tone.R;

/**
 * The app's settings, stored in the default preferences that SortPreferences reads: whether a tap
 * on the now-playing art closes that screen.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
