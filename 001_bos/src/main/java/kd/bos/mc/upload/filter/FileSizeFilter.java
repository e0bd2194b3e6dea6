/*
 * Throws for zip entries whose declared size exceeds the unsigned 32-bit maximum; otherwise it
 * never marks an entry as filtered.
 */
package kd.bos.mc.upload.filter;

import org.apache.tools.zip.ZipEntry;

/**
 * @description 文件大小过滤
 */
public class FileSizeFilter implements ZipFileFilter {
  /**
   * 最大支持大小 4294967295 字节
   */
  private static final long MAX_SUPPORT_SIZE = 4294967295L;

  @Override
  public boolean doFilter(ZipEntry entry) {
    long size = entry.getSize();
    if (size > MAX_SUPPORT_SIZE) {
      throw new ValidateException("压缩文件大小不合法");
    }
    return false;
  }
}
