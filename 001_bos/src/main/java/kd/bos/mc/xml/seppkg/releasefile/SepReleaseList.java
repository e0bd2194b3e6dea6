/*
 * Binds the sepReleaseList root element, collecting product children into a TreeSet of Product.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 分应用补丁清单(sepReleaseList.xml、emerReleaseList.xml、langReleaseList.xml、spReleaseList.xml)
 */
@XmlRootElement(name = "sepReleaseList")
public class SepReleaseList {

    /**
     * With no import, Product resolves to the type in this package, and the TreeSet orders entries
     * by that type's natural ordering.
     */
    private TreeSet<Product> products;

    /**
     * JAXB
     */
    public SepReleaseList() {

    }

    public TreeSet<Product> getProducts() {
        return products;
    }

    @XmlElement(name = "product")
    public void setProducts(TreeSet<Product> products) {
        this.products = products;
    }
}
