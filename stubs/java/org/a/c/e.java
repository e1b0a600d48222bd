// Stand-in for the chart library's series renderer (org.a.*): keeps the colour; the other setters
// keep nothing.
package org.a.c;

public class e {
    public int color;

    public void a(int color) {
        this.color = color;
    }

    public void a(org.a.a.d pointStyle) {
    }

    public void a(e.a fill) {
    }

    public void a(boolean value) {
    }

    public void a(float value) {
    }

    public void b(float value) {
    }

    public static class a {
        public enum a_2 {
            ABOVE
        }

        public a(a_2 type) {
        }

        public void a(int color) {
        }
    }
}
