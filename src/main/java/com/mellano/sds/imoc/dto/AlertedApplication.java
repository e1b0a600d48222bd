/*
 * Serializable application record with its outage type, priority and status, plus its list of
 * performance alerts.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.List;

public class AlertedApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public String outageType;
    public String priority;
    public String status;

    public List<PerfAlert> palerts;
}
