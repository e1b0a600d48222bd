// Stand-in for the chart library's chart view (org.a.*): draws each series of the dataset as a line
// in the colour of the series renderer at the same position, mapped from the renderer's x and y
// ranges onto the view.
package org.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class b_2 extends View {
    private final org.a.b.c dataset;
    private final org.a.c.d renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public b_2(Context context, org.a.b.c dataset, org.a.c.d renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        paint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < dataset.series.size() && i < renderer.seriesRenderers.size(); i++) {
            org.a.b.d series = dataset.series.get(i);
            paint.setColor(renderer.seriesRenderers.get(i).color);
            for (int j = 1; j < series.x.size(); j++) {
                canvas.drawLine(viewX(series.x.get(j - 1)), viewY(series.y.get(j - 1)),
                        viewX(series.x.get(j)), viewY(series.y.get(j)), paint);
            }
        }
    }

    private float viewX(double x) {
        return (float) ((x - renderer.xMin) / (renderer.xMax - renderer.xMin) * getWidth());
    }

    private float viewY(double y) {
        return (float) ((renderer.yMax - y) / (renderer.yMax - renderer.yMin) * getHeight());
    }
}
