/*
 * Binds an element with a name attribute and a field child to a bean that JAXB fills through its
 * setters, and orders instances by name.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Product implements Comparable<Product> {

    /**
     * The Name.
     */
    private String name;
    /**
     * The Field.
     */
    private Field field;

    /**
     * JAXB
     */
    public Product() {

    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    @XmlAttribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets field.
     *
     * @return the field
     */
    public Field getField() {
        return field;
    }

    @XmlElement(name = "field")
    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public int compareTo(Product o) {
        // Uses String.compareTo, so the ordering is case-sensitive and lexicographic; for example,
        // "Base" sorts before "base". A null name on either side throws NullPointerException.
        return this.getName().compareTo(o.getName());
    }
}
