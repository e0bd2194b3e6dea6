// Stand-in for the Cosmic host's LineSeries: a line of a chart, kept as its properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineSeries {
    private final Map<String, Object> props = new LinkedHashMap<>();

    LineSeries(String name) {
        props.put("name", name);
    }

    public void setData(Integer[] data) {
        props.put("data", Arrays.asList(data));
    }

    public void setItemColor(String color) {
        props.put("itemColor", color);
    }

    public void setAreaColor(int x, int y, int x2, int y2, List<GradientItem> items) {
        props.put("areaColor", Arrays.asList(x, y, x2, y2, items));
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
