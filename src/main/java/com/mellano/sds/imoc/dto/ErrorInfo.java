/*
 * Error code and description pair held in a response's error field.
 */
package com.mellano.sds.imoc.dto;

public class ErrorInfo {

    public String code;
    public String description;
}
