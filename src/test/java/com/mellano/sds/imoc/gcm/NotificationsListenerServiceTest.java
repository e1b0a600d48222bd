/*
 * Tests start NotificationsListenerService with a push intent carrying the configured sender id
 * and a message text. They then inspect what the notification manager shadow holds under tag
 * "iMOC" and id 1. Default shared preferences gate posting and control light, vibration and sound.
 * A missing account also prevents a post, and opening the main screen clears the notification.
 */
package com.mellano.sds.imoc.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocMainActivity;
import com.mellano.sds.imoc.activity.ImocSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListenerServiceTest extends GatewayTestBase {

    /**
     * A content URI string is stored as the ringtone preference and expected back unchanged as the
     * notification's sound.
     */
    private static final String RINGTONE = "content://settings/system/notification_sound";

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void setPreference(int key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
    }

    private void deliver(String text) {
        // "from" is set to the gcm_defaultSenderId resource, and the text travels in
        // "message_text".
        Intent push = new Intent(app, NotificationsListenerService.class)
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId)).putExtra("message_text", text);
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(NotificationsListenerService.class, push).create().startCommand(0, 1);
    }

    private Notification shown() {
        // Notifications are looked up by the fixed tag and id, so a second message replaces the
        // first, as the size check after it shows.
        return notifications().getNotification("iMOC", 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void messageShowsOneNotificationThatOpensAppUntilMainScreenClearsIt() throws Exception {
        setPreference(R.string.pref_use_notifications_key, true);
        addAccount("jsmith01", "tok-jsmith01");

        deliver("Checkout is down");
        Notification notification = shown();
        assertEquals("Checkout is down", text(notification));
        // Auto-cancel is set, so tapping the notification dismisses it.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ImocSplashActivity.class.getName(), tap.getComponent().getClassName());
        // With only the notifications preference on, no LED colour, vibration pattern or sound is
        // set.
        assertEquals(0, notification.ledARGB);
        assertNull(notification.vibrate);
        assertNull(notification.sound);

        deliver("Checkout is back");
        assertEquals(1, notifications().size());
        assertEquals("Checkout is back", text(shown()));

        // Launching the main screen, even with just the dashboard component, removes the
        // notification.
        Intent intent = new Intent(app, ImocMainActivity.class)
                .putExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, new String[] {"iMOC_OMSDashboard"});
        final ImocMainActivity main = Robolectric.buildActivity(ImocMainActivity.class, intent).setup().get();
        assertEquals(0, notifications().size());
        // Waits for the main screen's load to finish so its background work ends within the test.
        waitFor(() -> !main.isLoading());
    }

    @Test
    public void messageIsDroppedWhenNotificationsAreOffOrNoAccountExists() {
        setPreference(R.string.pref_use_notifications_key, true);
        deliver("No account yet");
        assertEquals(0, notifications().size());

        addAccount("jsmith01", "tok-jsmith01");
        setPreference(R.string.pref_use_notifications_key, false);
        deliver("Switched off");
        assertEquals(0, notifications().size());
    }

    @Test
    public void lightVibrationAndRingtoneFollowPreferences() {
        setPreference(R.string.pref_use_notifications_key, true);
        setPreference(R.string.pref_notif_led_key, true);
        setPreference(R.string.pref_notif_vibration_key, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_notif_ringtone_key), RINGTONE).commit();
        addAccount("jsmith01", "tok-jsmith01");

        deliver("Checkout is down");
        Notification notification = shown();
        // LED blue, on 500 ms and off 500 ms, and a 500/500 vibration pattern, follow from the LED
        // and vibration preferences.
        assertEquals(Color.BLUE, notification.ledARGB);
        assertEquals(500, notification.ledOnMS);
        assertEquals(500, notification.ledOffMS);
        assertArrayEquals(new long[] {500, 500}, notification.vibrate);
        assertEquals(Uri.parse(RINGTONE), notification.sound);
    }
}
