/*
 * Serializable graph line: an id, a label and an ordered list of x/y points.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.List;

public class OmsDashboardGraphLine implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String label;

    public List<OmsDashboardGraphPoint> points;
}
