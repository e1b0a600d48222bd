/*
 * Handles each start intent on a background worker thread. It fetches a push token from
 * InstanceID, sends it to the server through EdsConnector using the first stored account's name
 * and password, and then records the token together with the current app version in the default
 * shared preferences. A missing account or any failure instead clears those entries and sets the
 * registered flag to false.
 */
package com.mellano.sds.imoc.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mellano.sds.imoc.PreferenceKey;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.connector.EdsConnector;
import com.mellano.sds.imoc.dto.AppVersion;
import com.google.android.gms.iid.InstanceID;

public class RegistrationService extends IntentService {

    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        InstanceID instanceID = InstanceID.getInstance(this);

        try {
            String senderId = getString(R.string.gcm_defaultSenderId);
            // Blocking network call that throws IOException on failure; the outer catch handles
            // it.
            String token = instanceID.getToken(senderId, "GCM", null);

            Log.i("imoc.GcmRegistration", "GCM Token received");

            // Check if token has been sent to server.

            String regId = getStoredRegistrationId();

            if (token.equals(regId)) {
                Log.d("imoc.GcmRegistration", "Token didn't change. No need to do anything");
            }

            EdsConnector edsConnector = EdsConnector.getInstance(this);

            AccountManager am = AccountManager.get(this);
            // Only the first account of the app's type is used; if there is none, the stored
            // registration state is cleared.
            Account[] accounts = am.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
            if (accounts.length == 0) {
                Log.d("imoc.GcmRegistration", "Can't find account!!!!");
                clearRegistration();
            } else {
                Account account = accounts[0];
                String pwd = am.getPassword(account);

                try {
                    edsConnector.registerNotifications(token, account.name, pwd);
                } catch (Exception e) {
                    // re-authenticate once, then retry the registration
                    Log.d("imoc.GcmRegistration", "Initial registration call failed: " + e.getMessage() + ". Will try to re-authenticate the user using previous token");

                    try {
                        // If this re-login fails, registration is cleared and the method returns
                        // without storing anything; the second registration attempt after it is
                        // not wrapped, so its exception reaches the outer catch, which also
                        // clears.
                        edsConnector.loginWithToken(account.name, pwd);
                    } catch (Exception ee) {
                        Log.d("imoc.GcmRegistration", "Re-authentication call failed: " + ee.getMessage());

                        clearRegistration();
                        return;
                    }

                    // authentication was successfull. try to register again
                    edsConnector.registerNotifications(token, account.name, pwd);
                }

                // store this token together with the current app version
                storeRegistration(token);
            }
        } catch (Exception e) {
            // Token, registration and version-lookup failures all end here, so any of them leaves
            // the device marked as unregistered.
            Log.d("imoc.GcmRegistration", "Failed to complete token refresh", e);
            clearRegistration();
        }
    }

    /**
     * Returns the saved token only if it was saved under the current internal version; a missing
     * entry or a version mismatch both give null. Because the default is -1, a token with no
     * stored version counts as a mismatch unless the version code itself is -1.
     */
    private String getStoredRegistrationId() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String rc = prefs.getString(PreferenceKey.GCM_REG_ID.name(), null);

        if (rc == null) {
            Log.d("imoc.GcmRegistration", "Registration not found.");
            return null;
        }

        // A registration stored by another app version doesn't count
        int registeredVersion = prefs.getInt(PreferenceKey.APP_VERSION_INTERNAL.name(), -1);
        AppVersion appvInfo = getAppVersion();
        if (registeredVersion != appvInfo.internal) {
            Log.d("imoc.GcmRegistration", "App version changed.");
            return null;
        }

        return rc;
    }

    /**
     * Writes the token, both version values and the registered flag in a single editor; apply()
     * updates memory immediately and writes to disk asynchronously.
     */
    private void storeRegistration(String regId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AppVersion appvInfo = getAppVersion();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PreferenceKey.DEVICE_REGISTERED.name(), true);
        editor.putString(PreferenceKey.GCM_REG_ID.name(), regId);
        editor.putInt(PreferenceKey.APP_VERSION_INTERNAL.name(), appvInfo.internal);
        editor.putString(PreferenceKey.APP_VERSION_EXTERNAL.name(), appvInfo.external);
        editor.apply();
    }

    /**
     * A NameNotFoundException is rethrown unchecked; inside onHandleIntent the outer catch turns
     * it into a cleared registration.
     */
    private AppVersion getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return new AppVersion(packageInfo.versionCode, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Counterpart of storeRegistration: sets the flag to false and removes the token and both
     * version entries, so getStoredRegistrationId returns null afterwards.
     */
    private void clearRegistration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PreferenceKey.DEVICE_REGISTERED.name(), false);
        editor.remove(PreferenceKey.GCM_REG_ID.name());
        editor.remove(PreferenceKey.APP_VERSION_INTERNAL.name());
        editor.remove(PreferenceKey.APP_VERSION_EXTERNAL.name());
        editor.apply();
    }
}
