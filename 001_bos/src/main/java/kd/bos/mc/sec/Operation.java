package kd.bos.mc.sec;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 操作
 */
public interface Operation extends AutoCloseable {

	/**
	 * 获取文件
	 *
	 * @param path 远程文件路径
	 * @return 远程文件
	 * @throws IOException IOException
	 */
	File getFile(String path) throws IOException;

	/**
	 * 下载文件
	 *
	 * @param remotePath 远程文件路径
	 * @param localPath  本地文件路径
	 * @return 本地文件
	 * @throws IOException IOException
	 */
	File download(String remotePath, String localPath) throws IOException;

	/**
	 * 上传文件
	 *
	 * @param file       本地文件
	 * @param remotePath 远程文件路径
	 * @throws IOException IOException
	 */
	void upload(File file, String remotePath) throws IOException;

	/**
	 * 计算远程文件hash值
	 *
	 * @param path 远程文件路径
	 * @return hash值
	 */
	String hash(String path);

	/**
	 * 计算路径下所有文件hash值
	 *
	 * @param dir 远程文件目录
	 * @return 文件hash值
	 */
	Map<String, String> hashFiles(String dir);

	/**
	 * 列出路径下所有文件
	 *
	 * @param dir 远程文件目录
	 * @return 文件集合
	 */
	List<String> listFiles(String dir);

	/**
	 * 压缩文件
	 *
	 * @param zipPath   压缩文件路径
	 * @param targetDir 目标路径
	 */
	void zip(String zipPath, String targetDir);

	/**
	 * 压缩文件
	 *
	 * @param zipPath   压缩文件路径
	 * @param targetDir 目标路径
	 * @param includes  子目录相对于targetDir目录
	 * @param excludes  子目录相对于targetDir目录
	 */
	void zip(String zipPath, String targetDir, String[] includes, String[] excludes);

	/**
	 * 判断远程文件是否为目录
	 *
	 * @param path 远程文件路径
	 * @return 目录
	 */
	boolean existsDirectory(String path);

	/**
	 * 判断远程文件是否为空目录
	 *
	 * @param path 远程文件路径
	 * @return 目录
	 */
	boolean isEmptyDirectory(String path);

	/**
	 * 创建路径
	 *
	 * @param path 远程文件路径
	 * @return 是否创建成功
	 */
	boolean makeDirectory(String path);



}
