/*
 * Serializable graph made of a label and its list of lines.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.List;

public class OmsDashboardGraph implements Serializable {

    private static final long serialVersionUID = 1L;

    public String label;

    public List<OmsDashboardGraphLine> lines;
}
