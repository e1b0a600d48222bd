/*
 * Loads the preference screen declared in the preferences XML resource during onCreate, after the
 * superclass setup; newInstance just constructs the fragment with no arguments.
 */
package com.mellano.sds.imoc.view;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.mellano.sds.imoc.R;

/**
 * Shows the app's preferences: time zone and notifications.
 */
public class NotificationPreferencesFragment extends PreferenceFragment {

    public static NotificationPreferencesFragment newInstance() {
        return new NotificationPreferencesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
