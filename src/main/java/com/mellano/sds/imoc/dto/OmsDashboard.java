/*
 * Serializable dashboard snapshot: a timestamp and the list of parameters it reports.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OmsDashboard implements Serializable {

    private static final long serialVersionUID = 1L;

    public Date time;
    public List<OmsDashboardParameter> parameters;
}
