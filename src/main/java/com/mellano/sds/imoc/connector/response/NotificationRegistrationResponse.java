/*
 * Response with only the shared status, type and error fields and no payload.
 */
package com.mellano.sds.imoc.connector.response;

public class NotificationRegistrationResponse extends AbstractResponse {
}
