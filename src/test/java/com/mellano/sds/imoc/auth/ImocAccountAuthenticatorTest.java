/*
 * Tests exercise ImocAccountAuthenticator directly with the account helpers from GatewayTestBase.
 * addAccount must hand back a login intent for the first account and refuse a second. getAuthToken
 * returns the stored token only for the "Full access" token type.
 */
package com.mellano.sds.imoc.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.activity.ImocLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImocAccountAuthenticatorTest extends GatewayTestBase {

    /**
     * The service is created and bound only to check that it returns a binder for the
     * authenticator action. The returned authenticator is a separate instance built on the
     * application context.
     */
    private ImocAccountAuthenticator authenticator() {
        ImocAuthenticatorService service = Robolectric.buildService(ImocAuthenticatorService.class).create().get();
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        return new ImocAccountAuthenticator(app);
    }

    @Test
    public void addAccountHandsBackLoginIntent() {
        // The response and option bundles are null; only the account type and token type are
        // passed.
        Bundle result = authenticator().addAccount(null, ACCOUNT_TYPE, "Full access", null, null);

        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ImocLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(ImocLoginActivity.EXTRA_NEW_ACCOUNT, false));
        assertEquals(ACCOUNT_TYPE, intent.getStringExtra(ImocLoginActivity.EXTRA_ACCOUNT_TYPE));
        assertEquals("Full access", intent.getStringExtra(ImocLoginActivity.EXTRA_AUTH_TOKEN_TYPE));
        assertFalse(result.containsKey(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void addAccountRefusesSecondAccount() {
        // With one account already stored, a second addAccount returns an error instead of a login
        // intent.
        addAccount("jsmith01", "tok-jsmith01");
        Bundle result = authenticator().addAccount(null, ACCOUNT_TYPE, "Full access", null, null);

        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, result.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals("Account already exists", result.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertFalse(result.containsKey(AccountManager.KEY_INTENT));
    }

    @Test
    public void getAuthTokenGivesStoredTokenForFullAccessOnly() {
        Account account = addAccount("jsmith01", "tok-jsmith01");
        ImocAccountAuthenticator authenticator = authenticator();

        Bundle result = authenticator.getAuthToken(null, account, "Full access", null);
        assertEquals("tok-jsmith01", result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("jsmith01", result.getString(AccountManager.KEY_ACCOUNT_NAME));

        // Any other token type, here "Read only", gets a bad-arguments error and no token.
        result = authenticator.getAuthToken(null, account, "Read only", null);
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, result.getInt(AccountManager.KEY_ERROR_CODE));
        assertFalse(result.containsKey(AccountManager.KEY_AUTHTOKEN));
    }
}
