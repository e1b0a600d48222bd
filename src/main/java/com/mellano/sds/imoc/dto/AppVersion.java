/*
 * Holds an integer version and a text version name, both set by the constructor.
 */
package com.mellano.sds.imoc.dto;

public class AppVersion {

    public int internal;
    public String external;

    public AppVersion(int internalV, String externalV) {
        internal = internalV;
        external = externalV;
    }
}
