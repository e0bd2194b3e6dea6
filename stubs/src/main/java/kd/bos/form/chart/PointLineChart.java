// Stand-in for the Cosmic host's PointLineChart: a line chart with its axes and series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private final List<Object> xAxis = new ArrayList<>();
    private final List<Object> yAxis = new ArrayList<>();
    private final List<Object> series = new ArrayList<>();

    public PointLineChart() {
        put("xAxis", xAxis);
        put("yAxis", yAxis);
        put("series", series);
    }

    public void clearData() {
        xAxis.clear();
        yAxis.clear();
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxis.add(a.getProps());
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxis.add(a.getProps());
        return a;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s.getProps());
        return s;
    }

    public void setShowTooltip(boolean show) {
        put("showTooltip", show);
    }

    public void setMargin(Position position, String margin) {
        put("margin-" + position.name(), margin);
    }
}
