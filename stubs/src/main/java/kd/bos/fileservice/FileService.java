// Stand-in for the Cosmic host's FileService: files of the file server, here a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** 按文件服务器路径读取文件 */
    public InputStream getInputStream(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
