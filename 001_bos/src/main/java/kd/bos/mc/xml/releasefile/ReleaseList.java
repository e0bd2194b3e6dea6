/*
 * Binds the releaselist root element and collects its repeated file children into a set. Both
 * accessors copy into a new HashSet, so the caller and this object never share a set. A null input
 * is ignored, and an unset field reads back as null.
 */
package kd.bos.mc.xml.releasefile;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "releaselist")
public class ReleaseList {

    private Set<File> files;

    /**
     * Instantiates a new Release list.
     */
    public ReleaseList() {
        /**
         * JAXB
         */
    }

    /**
     * Gets files.
     *
     * @return the files
     */
    public Set<File> getFiles() {
        return Objects.isNull(files) ? null : new HashSet<>(files);
    }

    @XmlElement(name = "file")
    public void setFiles(Set<File> files) {
        if (Objects.nonNull(files))
            this.files = new HashSet<>(files);
    }

}
