/*
 * Hands the authenticator's binder to the system account framework on bind. onCreate builds the
 * authenticator from the application context, which happens before any bind.
 */
package com.mellano.sds.imoc.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImocAuthenticatorService extends Service {
    private volatile ImocAccountAuthenticator accountAuthenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return accountAuthenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        accountAuthenticator = new ImocAccountAuthenticator(getApplicationContext());
    }
}
