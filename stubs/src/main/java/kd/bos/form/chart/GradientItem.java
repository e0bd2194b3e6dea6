// Stand-in for the Cosmic host's GradientItem: one stop of a colour gradient.
package kd.bos.form.chart;

public class GradientItem {
    private String color;
    private int offset;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
