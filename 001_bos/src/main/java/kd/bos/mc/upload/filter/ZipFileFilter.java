package kd.bos.mc.upload.filter;

import org.apache.tools.zip.ZipEntry;

/**
 * @description 文件过滤器
 */
public interface ZipFileFilter {

  /**
   * 进行过滤操作
   *
   * @param entry 文件实体
   * @return true 表示该文件被过滤掉
   */
  boolean doFilter(ZipEntry entry);
}
