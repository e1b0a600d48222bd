/*
 * Response wrapping a single ticket plus the shared envelope fields.
 */
package com.mellano.sds.imoc.connector.response;

import com.mellano.sds.imoc.dto.AotsTicket;

public class AotsTicketResponse extends AbstractResponse {

    public AotsTicket ticket;
}
