package com.lorsavan.martmanSunmart01;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings, opened from MyInfo: the default-preference switches the push service and Intro read
 * (push_no, push_task, push_sound, push_vib and the admin app's push_*_admin, push_vib_rec_admin).
 */
public class SettingsApp extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The switches are stored in the default shared preferences, under the keys the push
        // service and Intro read.
        addPreferencesFromResource(R.xml.settings_app);
    }
}
