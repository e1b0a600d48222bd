/*
 * Serializable pair of a string key and a string value.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;

public class KeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;
    public String value;
}
