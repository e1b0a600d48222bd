// Stand-in for the play-services class of this name (not served by any reachable registry):
// only the member the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
