package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

/**
 * 服务端操作接口。
 *
 */
public interface ServerOperation extends AutoCloseable {

	/**
	 * 解压补丁文件到目标路径。
	 *
	 * @param fileName 压缩包文件名称
	 * @param filePath 压缩包文件所在目录
	 * @param dstPath  目标目录
	 * @throws IOException
	 */
	default String unzip(String fileName, String filePath, String dstPath) throws IOException {
		// Defaults do nothing and return "", so an implementation overrides only what it supports.
		return "";
	}

	/**
	 * 将指定文件或文件夹复制至目标路径。
	 *
	 * @param fileName 文件名称
	 * @param srcPath 文件原路径
	 * @param dstPath 目标目录
	 * @throws IOException
	 */
	default String copy(String fileName, String srcPath, String dstPath) throws IOException {
		return "";
	}
	
	/**
	 * 将指定文件或文件夹移动至目标路径。
	 * 
	 * @param fileName 文件名称
	 * @param srcPath
	 * @param dstPath
	 * @return
	 * @throws IOException
	 */
	default String mv(String fileName, String srcPath, String dstPath) throws IOException {
		return "";
	}

	/**
	 * 上传文件至目标目录。
	 *
	 * @param file 本地文件对象
	 * @param dstPath  文件夹路径
	 * @throws IOException
	 */
	default String upload2Server(File file, String dstPath) throws IOException {
		return "";
	}

	/**
	 * 创建文件夹。
	 *
	 * @param dstPath
	 */
	default void mkdir(String dstPath) throws IOException {
	}

	/**
	 * 判断文件夹是否存在
	 *
	 * @param dstPath 文件夹路径
	 * @return
	 */
	default boolean existsDirectory(String dstPath) {
		// By default a directory is reported as absent.
		return false;
	}

	/**
	 * 清空临时目录。
	 */
	default void clearTempDir(String dstPath) {
	}

	/**
	 * 下载。
	 *
	 * @param srcPath 文件夹路径
	 * @param dstPath 目标路径
	 */
	default void download(String srcPath, String dstPath) {

	}

	/**
	 * 对指定文件夹下的所有文件计算md5值。
	 *
	 * @param filePaths
	 * @return
	 */
	default String md5sum(String filePaths) {
		// Unlike the other defaults this one throws, so md5sum works only where it is overridden.
		throw new UnsupportedOperationException();
	}

	/**
	 * close is redeclared without throws, so callers need not catch a checked exception.
	 */
	@Override
	void close();

}
