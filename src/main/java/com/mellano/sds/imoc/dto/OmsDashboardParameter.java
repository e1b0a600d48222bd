/*
 * Serializable dashboard parameter: a name, a value and a severity as strings, plus its issues
 * list and one graph.
 */
package com.mellano.sds.imoc.dto;

import java.io.Serializable;
import java.util.List;

public class OmsDashboardParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public String value;
    public String severity;

    public List<OmsDashboardIssue> issues;

    public OmsDashboardGraph graph;
}
