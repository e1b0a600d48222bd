package com.mellano.sds.imoc.view.row;

import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.PerfAlert;

import java.util.Date;

/**
 * One history row: an alert with its application and the day it is listed under.
 */
public class AlertEntry {

    public AlertedApplication application;
    public PerfAlert perfAlert;
    public Date alertDate;

    public AlertEntry(AlertedApplication application, PerfAlert perfAlert, Date alertDate) {
        this.application = application;
        this.perfAlert = perfAlert;
        this.alertDate = alertDate;
    }
}
