/*
 * Serializable record of an available application version, its download URL and its release notes.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;

public class ApplicationUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    public String applicationVersion;
    public String downloadUrl;
    public String releaseNotes;
}
