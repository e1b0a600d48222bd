/*
 * Six plain constants, each carrying only its name and ordinal.
 */
package com.mellano.sds.imoc;

public enum PreferenceKey {
    APP_VERSION_EXTERNAL,
    GCM_REG_ID,
    APP_VERSION_INTERNAL,
    DEVICE_REGISTERED,
    NOTIFICATION_IDS,
    GATEWAY_URL
}
