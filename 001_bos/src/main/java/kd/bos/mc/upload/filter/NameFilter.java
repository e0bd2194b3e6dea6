/*
 * Marks an entry for filtering when any slash- or backslash-separated segment of its name contains
 * "..", e.g. "a/../b".
 */
package kd.bos.mc.upload.filter;

import java.util.Arrays;

import org.apache.tools.zip.ZipEntry;

public class NameFilter implements ZipFileFilter{

    @Override
    public boolean doFilter(ZipEntry entry) {
        String[] split = entry.getName().split("[\\\\/]");
        return Arrays.stream(split).anyMatch(s -> s.contains(".."));
    }
}
