/*
 * Maps an element whose only attribute, type, is kept as a plain string with no check against a
 * fixed set of values.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁所属领域，如cosmic、constellation、galaxy
 */
public class Region {

    private String type;

    public Region() {
    }

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "type")
    public void setType(String type) {
        this.type = type;
    }
}
