/*
 * Turns each incoming push message into a system notification, but only when the user has enabled
 * notifications in settings and an account of the app's type exists on the device. LED, vibration
 * and sound are each controlled by their own preference, and tapping the notification opens the
 * splash activity.
 */
package com.mellano.sds.imoc.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocSplashActivity;
import com.google.android.gms.gcm.GcmListenerService;

public class NotificationsListenerService extends GcmListenerService {

    private static final int NOTIF_ID = 1;

    private static final String TAG = "imoc.NotifService";

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        Log.d(TAG, "Received gcm message: " + bundle.toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so nothing is shown until this preference has been set to true.
        boolean useNotifications = prefs.getBoolean(getString(R.string.pref_use_notifications_key),
            false);

        if (useNotifications == false) {
            Log.d(TAG, "User turned notifications off in preferences. Ignoring this notification...");
            return;
        }

        // Check if user is authenticated
        AccountManager am = AccountManager.get(this);
        // With no account of this type there is no signed-in user, so the message is dropped.
        Account[] accounts = am.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
        if (accounts.length == 0) {
            Log.w(TAG, "Received notification but device has no active iMoc account. Ignoring this notification...");
            return;
        }

        // Request code 0 and no flags; the intent opens the splash screen, not a specific alert.
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, new
            Intent(this, ImocSplashActivity.class), 0);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setSmallIcon(R.drawable.imoc_notif_icon);
        b.setContentTitle("iMOC Alerts");
        // The text comes from the message_text key; if that key is missing the value is null and
        // only the title shows.
        b.setContentText(bundle.getString("message_text"));
        b.setAutoCancel(true);

        if (prefs.getBoolean(getString(R.string.pref_notif_led_key), false)) {
            // Blue LED blinking 500 ms on and 500 ms off.
            b.setLights(Color.BLUE, 500, 500);
        }

        if (prefs.getBoolean(getString(R.string.pref_notif_vibration_key), false)) {
            // Android reads this pattern as wait 500 ms, then vibrate 500 ms.
            long[] pattern = {500, 500};
            b.setVibrate(pattern);
        }

        String ringtone = prefs.getString(getString(R.string.pref_notif_ringtone_key), "");
        // An empty ringtone preference means no sound, so setSound is skipped.
        Uri uri = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
        if (uri != null && !TextUtils.isEmpty(uri.toString()))
            b.setSound(uri);

        b.setContentIntent(launchIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id are fixed, so each new message replaces the previous notification instead
        // of stacking up.
        nm.notify("iMOC", NOTIF_ID, b.build());
    }

}
