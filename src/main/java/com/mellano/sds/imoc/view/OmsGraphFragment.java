/*
 * Builds a chart for one parameter, passed in as a serialized fragment argument, and places it in
 * the layout along with the line labels. buildChart walks the graph lines once, copying each
 * line's points into x and y arrays, tracking the overall minimum and maximum y and noting the
 * positions of the lines with ids "today", "week_ago", "range_low" and "range_high". It then
 * configures the object held in renderer and adds series in a fixed order: both range lines when
 * present, then week, then today, with styles added in the same order. onCreateView calls
 * buildChart before it reads chartView and the label fields.
 */
package com.mellano.sds.imoc.view;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.OmsDashboardGraphLine;
import com.mellano.sds.imoc.dto.OmsDashboardGraphPoint;
import com.mellano.sds.imoc.dto.OmsDashboardParameter;

import java.util.ArrayList;
import java.util.List;

import org.a.b_2;

public class OmsGraphFragment extends Fragment {
    /**
     * Read from the arguments in onCreate, before onCreateView uses it.
     */
    OmsDashboardParameter parameter;
    /**
     * These labels and hasVariance are filled in by buildChart and read afterwards in
     * onCreateView.
     */
    private String todayLabel;
    private String lastWeekLabel;
    private String varianceLabel;
    private boolean hasVariance;
    private b_2 chartView;

    public static OmsGraphFragment newInstance(OmsDashboardParameter parameter) {
        OmsGraphFragment fragment = new OmsGraphFragment();
        Bundle args = new Bundle();
        // The parameter travels inside the arguments Bundle, so it must be Serializable and is
        // restored with the fragment.
        args.putSerializable("parameter", parameter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires parameter.graph to be non-null, and expects lines with ids "today" and "week_ago"
     * to exist.
     */
    void buildChart() {
        DisplayMetrics metric = getActivity().getResources().getDisplayMetrics();
        // Collect [x][y].
        List<double[]> x = new ArrayList<double[]>();
        List<double[]> y = new ArrayList<double[]>();
        {
            // maxY starts at 0 and minY at Double.MAX_VALUE. For example, points 3 to 8 give min 3
            // and max 8, while points -4 to -1 give min -4 and max 0.
            double maxY = 0;
            double minY = Double.MAX_VALUE;
            int indexToday = -1, indexWeek = -1, indexRangeHigh = -1, indexRangeLow = -1;
            int j = 0;
            // x and y get one entry per line at that line's index, so x.get(i) and y.get(i) belong
            // to lines.get(i).
            for (int i = 0; i < parameter.graph.lines.size(); i++) {
                OmsDashboardGraphLine line = parameter.graph.lines.get(i);
                // If two lines share an id, the later one's index and label win.
                if (line.id.equals("today")) {
                    indexToday = i;
                    todayLabel = line.label;
                } else if (line.id.equals("range_low")) {
                    indexRangeLow = i;
                    varianceLabel = line.label;
                } else if (line.id.equals("range_high")) {
                    indexRangeHigh = i;
                } else if (line.id.equals("week_ago")) {
                    indexWeek = i;
                    lastWeekLabel = line.label;
                }

                {
                    double[] yy = new double[line.points.size()];
                    double[] xx = new double[line.points.size()];
                    // j is reset for each line, so it counts the points of the current line only.
                    j = 0;
                    for (OmsDashboardGraphPoint point : line.points) {
                        xx[j] = point.x;
                        yy[j++] = point.y;
                        if (point.y > maxY) {
                            maxY = point.y;
                        }
                        if (point.y < minY) {
                            minY = point.y;
                        }
                    }
                    x.add(xx);
                    y.add(yy);
                }
            }
            // Both range lines are needed; if only one exists, neither is drawn and the variance
            // legend stays hidden.
            hasVariance = indexRangeLow != -1 && indexRangeHigh != -1;
            org.a.c.d renderer = new org.a.c.d();
            renderer.a(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            renderer.b(false, false);
            renderer.c(false, false);
            renderer.g(false);
            renderer.h(true);
            renderer.c(false);
            renderer.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metric));
            renderer.s(getResources().getColor(R.color.charcoal_bg));
            renderer.b(getResources().getColor(R.color.charcoal_bg));
            renderer.u(getResources().getColor(R.color.dark_grey_transparent));
            renderer.a(true);
            renderer.a(new int[]{
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metric),//Top
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, metric),//Left
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metric),//Bottom
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metric)//Right
            });
            renderer.d(0);
            renderer.y(Color.WHITE);
            renderer.a(Paint.Align.CENTER);
            renderer.d(true);
            renderer.a(-0.5);//x min
            renderer.b(23.5);//x max
            renderer.p(12);//x labels count
            renderer.c(0);
            renderer.b(0, Color.WHITE);
            renderer.b(Paint.Align.RIGHT);//Y text position
            renderer.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metric));//Y text margin (label offset on canvas)
            renderer.c(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, metric));
            renderer.e(false);
            // pad the y range by 1% of the data span
            double offset = (maxY - minY) * 0.01;
            renderer.c(minY - offset, 0);
            renderer.d(maxY + offset, 0);
            renderer.a(minY - offset, "");
            renderer.a(0.0, "");
            renderer.r(10);
            // These two styles are added before the week and today styles, matching the two range
            // series that go first into dataSet.
            if (hasVariance) {
                org.a.c.e srlow = new org.a.c.e();
                srlow.a(getResources().getColor(R.color.dark_grey_transparent));
                srlow.a(org.a.a.d.POINT);
                org.a.c.e.a ls = new org.a.c.e.a(org.a.c.e.a.a_2.ABOVE);
                ls.a(getResources().getColor(R.color.dark_grey_transparent));
                srlow.a(ls);
                renderer.a(srlow);
                org.a.c.e srhigh = new org.a.c.e();
                srhigh.a(getResources().getColor(R.color.charcoal_bg));
                srhigh.a(org.a.a.d.POINT);

                org.a.c.e.a ls1 = new org.a.c.e.a(org.a.c.e.a.a_2.ABOVE);
                ls1.a(getResources().getColor(R.color.charcoal_bg));
                srhigh.a(ls1);
                renderer.a(srhigh);

            }

            org.a.c.e srToday = new org.a.c.e();
            srToday.a(getResources().getColor(R.color.orange));
            srToday.a(org.a.a.d.CIRCLE);
            srToday.a(false);
            srToday.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metric));
            srToday.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metric));
            org.a.c.e srWeek = new org.a.c.e();
            srWeek.a(getResources().getColor(R.color.red));
            srWeek.a(org.a.a.d.CIRCLE);
            srWeek.a(false);
            srWeek.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metric));
            srWeek.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metric));
            renderer.a(srWeek);
            // Renderers pair with the data series by position, so today's comes after the week's.
            renderer.a(srToday);
            org.a.b.c dataSet = new org.a.b.c();
            // Always Week then Today.
            if (hasVariance) {
                {
                    // Each series gets an empty title, so the text legend comes from the layout
                    // labels set in onCreateView.
                    org.a.b.d rangeLow = new org.a.b.d("", 0);
                    double[] tmpX = x.get(indexRangeLow);
                    double[] tmpY = y.get(indexRangeLow);
                    for (int i = 0, to = tmpX.length; i < to; i++) {
                        rangeLow.a(tmpX[i], tmpY[i]);
                    }
                    dataSet.a(rangeLow);
                }
                {
                    org.a.b.d rangeHigh = new org.a.b.d("", 0);
                    double[] tmpX = x.get(indexRangeHigh);
                    double[] tmpY = y.get(indexRangeHigh);
                    for (int i = 0, to = tmpX.length; i < to; i++) {
                        rangeHigh.a(tmpX[i], tmpY[i]);
                    }
                    dataSet.a(rangeHigh);
                }
            }
            //Week
            {
                org.a.b.d week = new org.a.b.d("", 0);
                double[] tmpX = x.get(indexWeek);
                double[] tmpY = y.get(indexWeek);
                for (int i = 0, to = tmpX.length; i < to; i++) {
                    week.a(tmpX[i], tmpY[i]);
                }
                dataSet.a(week);
            }
            //Today
            {
                org.a.b.d today = new org.a.b.d("", 0);
                double[] tmpX = x.get(indexToday);
                double[] tmpY = y.get(indexToday);
                for (int i = 0, to = tmpX.length; i < to; i++) {
                    today.a(tmpX[i], tmpY[i]);
                }
                dataSet.a(today);
            }

            // The value returned here is the view that onCreateView adds to the graph container.
            chartView = org.a.a_2.a(getActivity(), dataSet, renderer);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        parameter = (OmsDashboardParameter) getArguments().getSerializable("parameter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.oms_graph, container, false);
        // Must run before addView and the label setters, since it sets chartView and the label
        // fields.
        buildChart();
        LinearLayout graphContainer = (LinearLayout) contentView.findViewById(R.id.oms_graph_container);
        graphContainer.addView(chartView);
        ((TextView) contentView.findViewById(R.id.oms_graph_name)).setText(parameter.graph.label);
        ((TextView) contentView.findViewById(R.id.oms_graph_today_label)).setText(todayLabel);
        ((TextView) contentView.findViewById(R.id.oms_graph_last_week_label)).setText(lastWeekLabel);
        // The variance icon and text are made visible only when both range lines exist; otherwise
        // they keep the layout's visibility.
        if (hasVariance) {
            contentView.findViewById(R.id.oms_graph_variance_label_icon).setVisibility(View.VISIBLE);
            View varianceLabel = contentView.findViewById(R.id.oms_graph_variance_label_text);
            varianceLabel.setVisibility(View.VISIBLE);
            ((TextView) varianceLabel).setText(this.varianceLabel);
        }
        return contentView;
    }
}
