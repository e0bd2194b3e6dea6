// Stand-in for the Cosmic host's AxisType: the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}
