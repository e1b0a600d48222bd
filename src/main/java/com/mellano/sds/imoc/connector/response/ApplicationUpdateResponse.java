/*
 * Response wrapping application update details plus the shared envelope fields.
 */
package com.mellano.sds.imoc.connector.response;

import com.mellano.sds.imoc.dto.ApplicationUpdate;

public class ApplicationUpdateResponse extends AbstractResponse {

    public ApplicationUpdate applicationUpdate;
}
