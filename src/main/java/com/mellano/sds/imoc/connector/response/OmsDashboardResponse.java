/*
 * Response wrapping one dashboard snapshot plus the shared envelope fields.
 */
package com.mellano.sds.imoc.connector.response;

import com.mellano.sds.imoc.dto.OmsDashboard;

public class OmsDashboardResponse extends AbstractResponse {

    public OmsDashboard dashboard;
}
