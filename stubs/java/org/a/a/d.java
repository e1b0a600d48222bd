// Stand-in for the chart library's point styles (org.a.*); the stand-in chart draws no points.
package org.a.a;

public enum d {
    POINT, CIRCLE
}
