/*
 * Covers where the splash screen sends each launch and how the login form signs in. Splash routes
 * are checked through the first intent the splash starts, awaited with waitFor. A missing account,
 * a refused token or an unprovisioned user lead to login; otherwise main opens with components and
 * the update. Sign-in tests fill the form and wait for login to finish, then check that exactly
 * one account remains, holding the gateway's current token. Some feed the login result back to the
 * splash to see the main intent.
 */
package com.mellano.sds.imoc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.ApplicationUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndSignInTest extends GatewayTestBase {

    /**
     * Order matters: assertArrayEquals compares the main intent's component list element by
     * element.
     */
    private static final String[] JSMITH_COMPONENTS = {"iMOC_PerfAlerts", "iMOC_P0", "iMOC_T1PS", "iMOC_OMSDashboard"};

    private ShadowActivity launch() {
        // The same intent a home-screen launcher sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return shadowOf(Robolectric.buildActivity(ImocSplashActivity.class, launcher).setup().get());
    }

    private Intent nextScreen(final ShadowActivity splash) throws Exception {
        // peek leaves the intent recorded; get then removes it so it is not seen twice.
        waitFor(() -> splash.peekNextStartedActivity() != null);
        return splash.getNextStartedActivity();
    }

    private ImocLoginActivity signIn(Intent loginIntent, String userName, String password) {
        ImocLoginActivity login = Robolectric.buildActivity(ImocLoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click only starts sign-in; callers wait for the state they check.
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    private void assertOnlyAccount(String name) {
        Account[] accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(name, accounts[0].name);
        // The account password is expected to hold the gateway token, not the typed password.
        assertEquals(gateway.tokenOf(name), AccountManager.get(app).getPassword(accounts[0]));
    }

    @Test
    public void splashWithoutAccountOpensLogin() throws Exception {
        Intent login = nextScreen(launch());
        assertEquals(ImocLoginActivity.class.getName(), login.getComponent().getClassName());
        // With no account, login is opened to add a new one.
        assertTrue(login.getBooleanExtra(ImocLoginActivity.EXTRA_NEW_ACCOUNT, false));
    }

    @Test
    public void splashWithValidTokenOpensMainWithProfileAndUpdate() throws Exception {
        addAccount("jsmith01", "tok-jsmith01");
        Intent main = nextScreen(launch());

        assertEquals(ImocMainActivity.class.getName(), main.getComponent().getClassName());
        assertArrayEquals(JSMITH_COMPONENTS, main.getStringArrayExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA));
        ApplicationUpdate update = (ApplicationUpdate) main.getSerializableExtra(ImocMainActivity.APPLICATION_UPDATE_EXTRA);
        assertEquals("2.0", update.applicationVersion);
        // The download URL is built on the running gateway's base URL.
        assertEquals(gateway.baseUrl() + "/download/imoc-update.apk", update.downloadUrl);
    }

    @Test
    public void splashOffersNoUpdateWhenVersionIsCurrent() throws Exception {
        // Serving version 1.0 is expected to count as no newer version, so no update extra is
        // sent.
        gateway.data.getAsJsonObject("update").addProperty("applicationVersion", "1.0");
        addAccount("jsmith01", "tok-jsmith01");
        Intent main = nextScreen(launch());

        assertEquals(ImocMainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getSerializableExtra(ImocMainActivity.APPLICATION_UPDATE_EXTRA));
    }

    @Test
    public void splashSendsUnprovisionedUserToLoginWithMessage() throws Exception {
        addAccount("nocomp01", "tok-nocomp01");
        Intent login = nextScreen(launch());

        assertEquals(ImocLoginActivity.class.getName(), login.getComponent().getClassName());
        // The account name and the message travel to login as extras.
        assertEquals("nocomp01", login.getStringExtra(ImocLoginActivity.EXTRA_ACCOUNT_NAME));
        assertEquals("User is not provisioned to receive alerts. Please contact administrator",
                login.getStringExtra(ImocLoginActivity.EXTRA_ON_LOAD_TOAST));
    }

    @Test
    public void splashSendsRefusedTokenToLoginWithMessage() throws Exception {
        addAccount("jsmith01", "stale-token");
        Intent login = nextScreen(launch());

        assertEquals(ImocLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("jsmith01", login.getStringExtra(ImocLoginActivity.EXTRA_ACCOUNT_NAME));
        assertEquals("Unable to authenticate user", login.getStringExtra(ImocLoginActivity.EXTRA_ON_LOAD_TOAST));

        // Building login alone shows the message passed in EXTRA_ON_LOAD_TOAST as a toast.
        Robolectric.buildActivity(ImocLoginActivity.class, login).setup();
        assertEquals("Unable to authenticate user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRefusesFormErrorsWithoutRequest() {
        // Empty fields set a required error on both and start no request.
        ImocLoginActivity login = signIn(new Intent(), "", "");
        EditText userName = (EditText) login.findViewById(R.id.userName);
        EditText password = (EditText) login.findViewById(R.id.password);
        assertEquals(login.getString(R.string.error_field_required), userName.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // js-01 is rejected as a user name, and the password error left from before is cleared.
        userName.setText("js-01");
        password.setText("secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_userName), userName.getError().toString());
        assertNull(password.getError());
        // Form visible and status hidden show that no request was started.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());
    }

    @Test
    public void loginShowsRefusalOfWrongPassword() throws Exception {
        final ImocLoginActivity login = signIn(new Intent(), "jsmith01", "wrong");
        // The form reappears when the refused request ends.
        waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);

        assertEquals("Unable to authenticate user", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused sign-in adds no account.
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
    }

    @Test
    public void signInAddsAccountAndSplashOpensMain() throws Exception {
        ShadowActivity splash = launch();
        Intent loginIntent = nextScreen(splash);
        final ImocLoginActivity login = signIn(loginIntent, "jsmith01", "secret1");
        // Login finishes on success, which is what waitFor watches.
        waitFor(login::isFinishing);

        assertOnlyAccount("jsmith01");
        ShadowActivity loginShadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, loginShadow.getResultCode());

        // receiveResult hands the login result to the splash, as returning from login would.
        splash.receiveResult(loginIntent, Activity.RESULT_OK, loginShadow.getResultIntent());
        Intent main = splash.getNextStartedActivity();
        assertEquals(ImocMainActivity.class.getName(), main.getComponent().getClassName());
        assertArrayEquals(JSMITH_COMPONENTS, main.getStringArrayExtra(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA));
        // After sign-in, the splash is expected to pass the update too.
        assertNotNull(main.getSerializableExtra(ImocMainActivity.APPLICATION_UPDATE_EXTRA));
    }

    @Test
    public void signInAgainReplacesTokenOfExistingAccount() throws Exception {
        addAccount("jsmith01", "stale-token");
        // A second, unrelated account exists before sign-in; afterwards only jsmith01 may remain.
        addAccount("other001", "tok-other");
        Intent loginIntent = nextScreen(launch());
        final ImocLoginActivity login = signIn(loginIntent, "jsmith01", "secret1");
        waitFor(login::isFinishing);

        // The stale token is replaced with the gateway's token for jsmith01.
        assertOnlyAccount("jsmith01");
    }

    @Test
    public void reLoginAsAnotherUserKeepsOnlyThatAccountAndMainLoads() throws Exception {
        // Adds a user to the gateway data; JsonParser parses leniently, which accepts the single
        // quotes and unquoted names.
        gateway.data.getAsJsonArray("users").add(JsonParser.parseString(
                "{name: 'ajones01', password: 'secret3', token: 'tok-ajones01', componentIds: ['iMOC_PerfAlerts']}"));
        addAccount("jsmith01", "stale-token");
        ShadowActivity splash = launch();
        Intent loginIntent = nextScreen(splash);
        final ImocLoginActivity login = signIn(loginIntent, "ajones01", "secret3");
        waitFor(login::isFinishing);

        // Signing in as another user leaves only that account; the stale jsmith01 account is gone.
        assertOnlyAccount("ajones01");

        splash.receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Activity main = Robolectric.buildActivity(ImocMainActivity.class, splash.getNextStartedActivity()).setup().get();
        // The main screen built from the splash's intent is expected to show its loaded alerts
        // view.
        assertEquals(View.VISIBLE, MainScreenTest.loadedAlerts(main).getVisibility());
    }
}
