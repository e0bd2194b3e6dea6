// Stand-in for the Cosmic host's Position: a side of a chart.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
