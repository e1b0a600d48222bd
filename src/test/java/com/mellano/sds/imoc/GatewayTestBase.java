/*
 * Subclasses reach the running gateway through the gateway field and store accounts whose
 * AccountManager password is the session token. They call waitFor to run the main looper until
 * work done off the test thread has shown its result.
 */
package com.mellano.sds.imoc;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import gateway.EdsGateway;

/**
 * Starts the gateway stand-in for each test and points the app at it, as a run of the app would.
 */
public abstract class GatewayTestBase {
    protected static final String ACCOUNT_TYPE = "com.mellano.sds.imoc.ACCOUNT";

    protected Application app;
    protected EdsGateway gateway;

    @Before
    public void startGateway() {
        app = RuntimeEnvironment.getApplication();
        // The data file path is relative to the working directory of the test run.
        gateway = EdsGateway.start(new File("stubs/gateway/gateway.json"));
        // commit() writes synchronously, so the URL is stored before any activity a test builds
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceKey.GATEWAY_URL.name(), gateway.baseUrl()).commit();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    protected Account addAccount(String name, String token) {
        Account account = new Account(name, ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(account, token, null);
        return account;
    }

    /** Runs the main looper, where background tasks deliver their results, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fifteen-second deadline; the condition is still checked once after idling even if the
        // deadline has already passed.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // The pause lets background threads make progress between looper runs.
            Thread.sleep(20);
        }
    }
}
