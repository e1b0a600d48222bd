/*
 * When the push token is refreshed, starts RegistrationService so that the new token is fetched
 * and registered with the server.
 */
package com.mellano.sds.imoc.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationService.class);
        startService(intent);
    }
}
