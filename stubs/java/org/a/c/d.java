// Stand-in for the chart library's chart renderer (org.a.*): keeps the series renderers and the x
// range (a(double), b(double)) and y range (c(double, int), d(double, int)); the other setters keep
// nothing.
package org.a.c;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class d {
    public final List<e> seriesRenderers = new ArrayList<e>();
    public double xMin;
    public double xMax;
    public double yMin;
    public double yMax;

    public void a(e seriesRenderer) {
        seriesRenderers.add(seriesRenderer);
    }

    public void a(double xMin) {
        this.xMin = xMin;
    }

    public void b(double xMax) {
        this.xMax = xMax;
    }

    public void c(double yMin, int scale) {
        this.yMin = yMin;
    }

    public void d(double yMax, int scale) {
        this.yMax = yMax;
    }

    public void a(Typeface value) {
    }

    public void a(float value) {
    }

    public void a(boolean value) {
    }

    public void a(int[] value) {
    }

    public void a(Paint.Align value) {
    }

    public void a(double x, String label) {
    }

    public void b(boolean first, boolean second) {
    }

    public void b(int value) {
    }

    public void b(int first, int second) {
    }

    public void b(Paint.Align value) {
    }

    public void c(boolean first, boolean second) {
    }

    public void c(boolean value) {
    }

    public void c(int value) {
    }

    public void c(float value) {
    }

    public void d(int value) {
    }

    public void d(boolean value) {
    }

    public void d(float value) {
    }

    public void e(boolean value) {
    }

    public void g(boolean value) {
    }

    public void h(boolean value) {
    }

    public void p(int value) {
    }

    public void r(int value) {
    }

    public void s(int value) {
    }

    public void u(int value) {
    }

    public void y(int value) {
    }
}
