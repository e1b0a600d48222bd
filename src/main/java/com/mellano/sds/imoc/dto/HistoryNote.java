/*
 * Serializable note text paired with a date.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.Date;

public class HistoryNote implements Serializable {

    private static final long serialVersionUID = 1L;

    public Date date;
    public String note;
}
