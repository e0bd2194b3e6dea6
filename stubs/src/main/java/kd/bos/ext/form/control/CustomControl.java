// Stand-in for the Cosmic host's CustomControl: a custom control fed with data.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Map<String, Object> data) {
        put("data", data);
    }
}
