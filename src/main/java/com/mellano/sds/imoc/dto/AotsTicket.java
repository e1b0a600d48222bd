/*
 * Serializable ticket record: a number and an ordered list of key/value detail entries.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.List;

public class AotsTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    public String number;

    public List<KeyValuePair> details;
}
