/*
 * Provides the Android account authenticator for the app's account type and allows only one
 * account. addAccount refuses when an account of the type already exists; otherwise it returns an
 * intent for the login activity. That intent carries the authenticator response, so the login
 * screen can finish the flow. getAuthToken answers at once for the token type "Full access", using
 * the password stored in AccountManager as the token. The remaining operations either log and
 * return null or throw.
 */
package com.mellano.sds.imoc.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mellano.sds.imoc.activity.ImocLoginActivity;

public class ImocAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept to reach AccountManager and to build the login intent.
     */
    private Context context;

    public ImocAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.d("imoc.ImocAccountManager", "editProperties has NO-OP implementation");
        // A null bundle here means no result is given through the return value.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Log.d("imoc.ImocAccountManager", "confirmCredentials has NO-OP implementation");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Callers going through AccountManager receive this as a failure.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle bundle = new Bundle();

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(accountType);
        // Only one account is supported
        if (accounts.length != 0) {
            // A second add attempt therefore gets an unsupported-operation code with the message
            // "Account already exists", and no login screen is shown.
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Account already exists");
            return bundle;
        }

        Intent intent = new Intent(context, ImocLoginActivity.class);
        intent.putExtra(ImocLoginActivity.EXTRA_NEW_ACCOUNT, true);
        intent.putExtra(ImocLoginActivity.EXTRA_ACCOUNT_TYPE, accountType);
        intent.putExtra(ImocLoginActivity.EXTRA_AUTH_TOKEN_TYPE, authTokenType);

        // Passing the response lets the login activity report its outcome back to the waiting
        // AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        Log.d("imoc.ImocAccountManager", "getAuthToken");

        // check if this authTokenType is valid
        Bundle bundle = new Bundle();
        // Only an exact, case-sensitive match is accepted. A null type throws NullPointerException
        // here.
        if (!authTokenType.equals("Full access")) {
            // Only an error code is returned, with no message and no account fields.
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
        } else {
            AccountManager manager = AccountManager.get(context);
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // The token handed back is whatever was stored as the account's password.
            bundle.putString(AccountManager.KEY_AUTHTOKEN, manager.getPassword(account));
        }
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same label is returned for every token type.
        return "Full access to an iMoc account";
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Log.d("imoc.ImocAccountManager", "hasFeatures has NO-OP implementation");
        return null;
    }
}
