/*
 * Serializable point with boxed, nullable Double x and y coordinates.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;

public class OmsDashboardGraphPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    public Double x;
    public Double y;
}
