/*
 * Tests check that RegistrationService sends the device's push token to the gateway for the
 * signed-in account and records the registration in default shared preferences. When there is no
 * account or sign-in fails, it must clear that record. The service is reached through the main
 * screen, through TokenListenerService, or by running it directly with an empty intent.
 * Registration is checked by comparing the gateway's stored token with a fresh InstanceID token.
 */
package com.mellano.sds.imoc.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.PreferenceKey;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceTest extends GatewayTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs the registration service started last, as the system would. */
    private void runStartedRegistration() {
        // The queued service must be RegistrationService; handleIntent then runs it synchronously
        // on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationService.class, started).create().handleIntent();
    }

    private void assertRegistered() throws Exception {
        // The token is asked for again with the same sender id and "GCM" scope; it must match what
        // the gateway stored for the account.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, gateway.registeredDeviceToken("jsmith01"));
        assertEquals(true, prefs().getBoolean(PreferenceKey.DEVICE_REGISTERED.name(), false));
        assertEquals(token, prefs().getString(PreferenceKey.GCM_REG_ID.name(), null));
        // Version code 1 and name "1.0" are stored along with the token.
        assertEquals(1, prefs().getInt(PreferenceKey.APP_VERSION_INTERNAL.name(), -1));
        assertEquals("1.0", prefs().getString(PreferenceKey.APP_VERSION_EXTERNAL.name(), null));
    }

    private void assertCleared() {
        // The default of true means this passes only when false is stored, not when the flag is
        // absent; the other three keys must be removed.
        assertFalse(prefs().getBoolean(PreferenceKey.DEVICE_REGISTERED.name(), true));
        assertFalse(prefs().contains(PreferenceKey.GCM_REG_ID.name()));
        assertFalse(prefs().contains(PreferenceKey.APP_VERSION_INTERNAL.name()));
        assertFalse(prefs().contains(PreferenceKey.APP_VERSION_EXTERNAL.name()));
    }

    /**
     * Seeds a previous registration so that clearing is observable.
     */
    private void storeOldRegistration() {
        prefs().edit().putBoolean(PreferenceKey.DEVICE_REGISTERED.name(), true)
                .putString(PreferenceKey.GCM_REG_ID.name(), "old-token")
                .putInt(PreferenceKey.APP_VERSION_INTERNAL.name(), 1)
                .putString(PreferenceKey.APP_VERSION_EXTERNAL.name(), "1.0").commit();
    }

    @Test
    public void mainScreenRegistersDeviceTokenForAccount() throws Exception {
        addAccount("jsmith01", "tok-jsmith01");
        Intent intent = new Intent(app, ImocMainActivity.class)
                .putExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, new String[] {"iMOC_OMSDashboard"});
        final ImocMainActivity main = Robolectric.buildActivity(ImocMainActivity.class, intent).setup().get();
        waitFor(() -> !main.isLoading()); // the dashboard's sign-in leaves a session

        runStartedRegistration();
        assertRegistered();
    }

    @Test
    public void tokenRefreshRegistersAgainAfterSigningInOnRefusal() throws Exception {
        addAccount("jsmith01", "tok-jsmith01");
        // Expired sessions make the service's first gateway call be refused, so it must sign in
        // again before registering.
        gateway.expireSessions();

        // A token refresh starts RegistrationService, which runStartedRegistration then runs.
        Robolectric.buildService(TokenListenerService.class).create().startCommand(0, 1);
        runStartedRegistration();
        assertRegistered();
    }

    @Test
    public void registrationIsClearedWithoutAccountOrWhenSignInFails() throws Exception {
        storeOldRegistration();
        // No account exists yet, so the run clears the seeded registration.
        Robolectric.buildIntentService(RegistrationService.class, new Intent()).create().handleIntent();
        assertCleared();

        // The stale token makes sign-in fail, so the registration is cleared and no device token
        // reaches the gateway.
        addAccount("jsmith01", "stale-token");
        storeOldRegistration();
        Robolectric.buildIntentService(RegistrationService.class, new Intent()).create().handleIntent();
        assertCleared();
        assertNull(gateway.registeredDeviceToken("jsmith01"));
    }
}
