/*
 * Serializable performance alert record holding timing, status, impact and bridge details, with a
 * helper that returns the last part of its id.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PerfAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String subject;
    public String degradation;
    public String priority;
    public Date startDate;
    public Date endDate;
    public String rm;
    public Bridge bridge;
    public String outageType;
    public String issue;
    public String rootCause;
    public String mitigation;
    public String resolution;
    public String status;
    public String updateNote;
    public String businessImpact;
    public String qchatLink;
    public String aotsTicketNumber;
    /**
     * Both lists start out empty rather than null, so a freshly constructed alert can be iterated
     * or appended to without a null check.
     */
    public List<String> impactedApplications = new ArrayList<String>(0);
    public List<HistoryNote> historyNotes = new ArrayList<HistoryNote>(0);

    /**
     * Ids longer than five characters keep only their last five, e.g. "ABC1234567" gives "34567";
     * shorter ids come back unchanged, and a null id throws.
     */
    public String getTruncatedId() {
        return id.length() > 5 ? id.substring(id.length() - 5) : id;
    }
}
