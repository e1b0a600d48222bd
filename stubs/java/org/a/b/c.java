// Stand-in for the chart library's dataset (org.a.*): the series in the order they were added.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class c {
    public final List<d> series = new ArrayList<d>();

    public void a(d series) {
        this.series.add(series);
    }
}
