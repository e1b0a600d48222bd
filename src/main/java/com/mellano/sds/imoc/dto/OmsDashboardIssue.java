/*
 * Serializable issue with a severity, a time and its list of comments.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OmsDashboardIssue implements Serializable {

    private static final long serialVersionUID = 1L;

    public String severity;
    public Date time;

    public List<OmsDashboardIssueComment> comments;
}
