// Stand-in for the Cosmic host's Axis: an axis of a chart, kept as its properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final Map<String, Object> props = new LinkedHashMap<>();

    Axis(String name, AxisType type) {
        props.put("name", name);
        props.put("type", type.name());
    }

    public void setCategorys(List<String> categorys) {
        props.put("data", categorys);
    }

    public void setPosition(Position position) {
        props.put("position", position.name());
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
