/*
 * Response carrying a list of alerted applications alongside the shared envelope fields.
 */
package com.mellano.sds.imoc.connector.response;

import com.mellano.sds.imoc.dto.AlertedApplication;

import java.util.List;

public class AlertedApplicationsResponse extends AbstractResponse {

    public List<AlertedApplication> alertedApplications;
}
