/*
 * Serializable holder for a single authentication token string.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;

public class AuthInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String token;
}
