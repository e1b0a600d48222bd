// Stand-in for the chart library's series (org.a.*): its points in the order they were added.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class d {
    public final List<Double> x = new ArrayList<Double>();
    public final List<Double> y = new ArrayList<Double>();

    public d(String title, int scaleNumber) {
    }

    public void a(double x, double y) {
        this.x.add(x);
        this.y.add(y);
    }
}
