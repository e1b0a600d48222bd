/*
 * Serializable comment made of a description and a time.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.Date;

public class OmsDashboardIssueComment implements Serializable {

    private static final long serialVersionUID = 1L;

    public String description;
    public Date time;
}
