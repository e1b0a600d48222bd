/*
 * Checks the settings screen reached from the navigation drawer, and how the dashboard's snapshot
 * time follows the device time-zone preference. Each test runs with Paris as the JVM default zone,
 * restored afterwards, on a main screen holding only the dashboard component. The time is read
 * after every change through snapshotTime. openFromDrawer is public static because AppUpdateTest
 * reuses it.
 */
package com.mellano.sds.imoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.activity.ImocMainActivity;
import com.mellano.sds.imoc.activity.ImocSettingsActivity;
import com.mellano.sds.imoc.view.row.StringItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndTimeZoneTest extends GatewayTestBase {

    private TimeZone hostZone;

    @Before
    public void setDeviceZone() {
        hostZone = TimeZone.getDefault();
        // Paris differs from both Central time and Tokyo, so each expected time below shows which
        // zone was used.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(hostZone);
    }

    /** Clicks the drawer entry with this text and returns the screen it starts. */
    public static Intent openFromDrawer(Activity main, String text) {
        // Items are cast to StringItem and compared by text; every match is clicked, and with no
        // match the returned intent is null.
        ListView list = (ListView) main.findViewById(R.id.navigation_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((StringItem) list.getAdapter().getItem(i)).text.equals(text)) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    private ImocSettingsActivity openSettings(Activity main) {
        Intent settings = openFromDrawer(main, "Settings");
        assertEquals(ImocSettingsActivity.class.getName(), settings.getComponent().getClassName());
        return Robolectric.buildActivity(ImocSettingsActivity.class, settings).setup().get();
    }

    private static ListView preferenceList(Activity settings) {
        // The settings screen hosts a PreferenceFragment in fragment_container; its ListView
        // exists only after the activity has been set up.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private ImocMainActivity dashboardScreen() throws Exception {
        addAccount("jsmith01", "tok-jsmith01");
        Intent intent = new Intent(app, ImocMainActivity.class)
                .putExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, new String[] {"iMOC_OMSDashboard"});
        final ImocMainActivity main = Robolectric.buildActivity(ImocMainActivity.class, intent).setup().get();
        // Waiting until isLoading is false keeps later reads from seeing a dashboard that has not
        // loaded yet.
        waitFor(() -> !main.isLoading());
        return main;
    }

    /** Loads the dashboard again and gives its snapshot time (10:00 in Chicago in the data file). */
    private static String snapshotTime(final ImocMainActivity main) throws Exception {
        // Reading after a reload makes each assertion see the time formatted under the setting in
        // force at that moment.
        main.reload();
        waitFor(() -> !main.isLoading());
        return ((TextView) main.findViewById(R.id.oms_dashboard_timeText)).getText().toString();
    }

    private void sendTimeZoneChange(String zone) {
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        // Idling the main looper delivers the broadcast to registered receivers before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensPreferencesScreenAndUpReturns() throws Exception {
        ImocSettingsActivity settings = openSettings(dashboardScreen());

        assertEquals("Settings", settings.getActionBar().getTitle().toString());
        ListView list = preferenceList(settings);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            // A preference without a summary concatenates as the text null, as the Sound entry
            // shows.
            texts.add(preference.getTitle() + "|" + preference.getSummary());
        }
        assertEquals(Arrays.asList(
                "Use device time zone|When off, dates are shown in Central time",
                "Notifications|Show a notification for new alerts",
                "Light|Blink the notification light",
                "Vibration|Vibrate on notification",
                "Sound|null"), texts);

        // Selecting the home item is expected to finish the settings screen, which is how Up
        // returns.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void datesFollowDeviceZoneSwitchAndItsBroadcast() throws Exception {
        ImocMainActivity main = dashboardScreen();
        assertEquals("Time: 10:00AM, CST", snapshotTime(main));
        // While the device-zone preference is off, a zone-change broadcast leaves the time in
        // Central.
        sendTimeZoneChange("Asia/Tokyo");
        assertEquals("Time: 10:00AM, CST", snapshotTime(main));

        ListView preferences = preferenceList(openSettings(main));
        // Row 0 is Use device time zone, which starts off; clicking it toggles it on.
        preferences.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // 10:00AM CST is 16:00 UTC, which is 5:00PM in Paris at UTC+1.
        assertEquals("Time: 5:00PM, CET", snapshotTime(main));
        sendTimeZoneChange("Asia/Tokyo");
        // With the device zone on, the broadcast's Tokyo zone applies: 16:00 UTC plus nine hours
        // is 1:00AM.
        assertEquals("Time: 1:00AM, JST", snapshotTime(main));

        // A second click turns the preference off, and Central time returns.
        preferences.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Time: 10:00AM, CST", snapshotTime(main));
    }
}
