/*
 * Splits a path string into a parent path and a last name, and marks it as a directory when the
 * name is empty. It then builds a java.io.File from the normalized parent joined with the base
 * name. The isFile flag picks whether CommonUtils.getFilePath or getDirPath prepares the string
 * first, and fullPath keeps the string exactly as passed in.
 */
package kd.bos.mc.mode;

import java.io.File;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * mc 文件封装
 *
 */
public class MCFile {

    /**文件夹路径*/
    private String path = "";
    /**文件夹或文件的文件名*/
    private String name = "";
    /**路径全名*/
    private String fullPath;
    /**是否为文件夹*/
    private boolean dir = false;

    private File file;

    /**
     * Treats the string as a file path.
     */
    public MCFile(String origin) {
        this(origin, true);
    }

    public MCFile(String origin, boolean isFile) {
        this.fullPath = origin;
        if (StringUtils.isNotEmpty(origin)) {
            origin = isFile ? CommonUtils.getFilePath(origin) : CommonUtils.getDirPath(origin);
            // With no separator, the whole string is the name and path stays "". A prepared value
            // "a/b.txt" gives path "a" and name "b.txt".
            int indexOfLastSeparator = FilenameUtils.indexOfLastSeparator(origin);
            if (-1 == indexOfLastSeparator) {
                this.name = origin;
            } else {
                this.path = origin.substring(0, indexOfLastSeparator);
                this.name = origin.substring(indexOfLastSeparator + 1);
            }
            // A prepared value ending in a separator leaves an empty name, so it is marked as a
            // directory.
            this.dir = StringUtils.isEmpty(this.name);
        }
        // FilenameUtils.getName keeps only the last segment of name before it is joined to the
        // normalized parent.
        this.file = new File(FilenameUtils.normalize(this.path) + File.separator + FilenameUtils.getName(this.name));
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isDir() {
        return dir;
    }
}
