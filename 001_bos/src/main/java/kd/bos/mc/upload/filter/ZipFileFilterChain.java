/*
 * Runs a list of filters against one zip entry in insertion order. doFilter returns false as soon
 * as any filter marks the entry and true when none do. add creates the list on first use.
 */
package kd.bos.mc.upload.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.tools.zip.ZipEntry;

public class ZipFileFilterChain {
  private List<ZipFileFilter> filters;
  private ZipEntry entry;

  public ZipFileFilterChain(ZipEntry entry) {
    this.entry = entry;
  }

  public ZipFileFilterChain(ZipEntry entry, List<ZipFileFilter> filters) {
    this.entry = entry;
    this.filters = filters;
  }

  public void add(ZipFileFilter filter) {
    if (Objects.isNull(filters)) {
      this.filters = new ArrayList<>();
    }
    filters.add(filter);
  }

  public boolean doFilter() {
    for (ZipFileFilter filter : filters) {
      if (filter.doFilter(entry)) {
        return false;
      }
    }
    return true;
  }
}
