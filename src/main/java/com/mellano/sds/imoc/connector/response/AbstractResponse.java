/*
 * Common envelope fields shared by every connector response: a status, a type and error details.
 */
package com.mellano.sds.imoc.connector.response;

import com.mellano.sds.imoc.dto.ErrorInfo;

public abstract class AbstractResponse {

    public String status;
    public String type;
    public ErrorInfo error;
}
