/*
 * Keeps the shared date formatter's display zone in step with one boolean setting for the life of
 * the process. onCreate seeds preference defaults and applies the stored choice. It then watches
 * two events: a change of that setting, which reapplies the choice, and a system time-zone change,
 * which applies the new device zone only while the setting is on. onTerminate removes both
 * watchers.
 */
package com.mellano.sds.imoc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.TimeZone;

public class ImocApplication extends Application {

    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    BroadcastReceiver timeZoneReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // false skips the work if defaults were already written; either way, the read below finds
        // a stored value or the XML default.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useDeviceTimeZone = prefs.getBoolean(getString(R.string.pref_time_zone_key), false);

        DateFormatter.getInstance().useDefaultTimeZone(useDeviceTimeZone);

        // Kept in a field because SharedPreferences holds registered listeners only weakly. A
        // listener held only in a local could be collected, and then changes to the setting would
        // go unnoticed.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals(getString(R.string.pref_time_zone_key))) {
                    boolean useDeviceTimeZone = prefs.getBoolean(key, false);
                    DateFormatter.getInstance().useDefaultTimeZone(useDeviceTimeZone);
                }
            }
        };

        PreferenceManager
                .getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(preferenceListener);

        timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImocApplication.this);
                boolean useDeviceTimeZone = prefs.getBoolean(getString(R.string.pref_time_zone_key), false);

                // With the setting off, the fixed fallback zone stays and device changes are
                // ignored. The new zone ID comes from the broadcast's extra rather than from
                // TimeZone.getDefault().
                if (useDeviceTimeZone) {
                    TimeZone newDeviceTimeZone = TimeZone.getTimeZone(intent.getStringExtra("time-zone"));
                    DateFormatter.getInstance().applyTimeZone(newDeviceTimeZone);
                }
            }
        };

        registerReceiver(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    @Override
    public void onTerminate() {

        PreferenceManager
                .getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        preferenceListener = null;

        unregisterReceiver(timeZoneReceiver);
        timeZoneReceiver = null;

        super.onTerminate();
    }
}
