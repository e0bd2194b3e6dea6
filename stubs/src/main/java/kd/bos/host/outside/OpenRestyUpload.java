// Stand-in for the OpenResty (nginx) upload helper of a patch warehouse, app store or static-resource server, found
// through a cluster's advanced conf mc.upload.server and MC's system property mc_nginx_server:
// http://127.0.0.1:<outside.http.port>/openresty/, working in the folder <outside.http.dir>/openresty, where the
// (absolute) server paths it is sent are taken. POST upload/?path=DIR (multipart "file") writes DIR/name; unzip/,
// copy/, mv/ with JSON {filename, srcpath, dstpath}; mkdir/, clear/ with {dstpath}; JSON results. Any GET sends a
// file of the folder (the patch warehouse as its nginx serves it) or lists a directory.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class OpenRestyUpload {

    public static final String PREFIX = "/openresty/";

    private OpenRestyUpload() {
    }

    static void register(StandInServer server) {
        Path root = server.getDir().resolve("openresty");
        server.route(PREFIX, ex -> handle(root, ex));
    }

    private static void handle(Path root, HttpExchange ex) throws IOException {
        String op = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").substring(PREFIX.length());
        if ("GET".equals(ex.getRequestMethod())) {
            get(ex, root, local(root, op));
            return;
        }
        JSONObject rs = new JSONObject();
        try {
            String done;
            if ("upload/".equals(op) || "upload".equals(op)) {
                done = upload(ex, local(root, StandInServer.params(ex, null).get("path")));
            } else {
                JSONObject req = StandInServer.json(StandInServer.body(ex));
                Path dst = local(root, req.getString("dstpath"));
                String name = req.getString("filename");
                String src = req.getString("srcpath") + (name == null || name.isEmpty() ? "" : "/" + name);
                switch (op.replace("/", "")) {
                    case "unzip":
                        done = unzip(local(root, src), dst);
                        break;
                    case "copy":
                        done = copy(local(root, src), dst, false);
                        break;
                    case "mv":
                        done = copy(local(root, src), dst, true);
                        break;
                    case "mkdir":
                        Files.createDirectories(dst);
                        done = "mkdir " + dst;
                        break;
                    case "clear":
                        FileUtils.deleteDirectory(dst.resolve("temp").toFile());
                        done = "clear " + dst.resolve("temp");
                        break;
                    default:
                        StandInServer.send(ex, 404, "text/plain; charset=utf-8", ("no such call: " + op).getBytes(StandardCharsets.UTF_8));
                        return;
                }
            }
            rs.put("success", true);
            rs.put("message", done);
            StandInServer.sendJson(ex, 200, rs);
        } catch (IOException | IllegalArgumentException e) {
            rs.put("success", false);
            rs.put("message", String.valueOf(e));
            StandInServer.sendJson(ex, 500, rs);
        }
    }

    /** 服务器上的路径落在助手目录下 */
    private static Path local(Path root, String path) {
        if (path == null) {
            throw new IllegalArgumentException("缺少路径");
        }
        Path file = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("路径越界：" + path);
        }
        return file;
    }

    private static void get(HttpExchange ex, Path root, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            StandInServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
        } else if (Files.isDirectory(file) || file.equals(root)) {
            String names;
            try (Stream<Path> list = Files.exists(file) ? Files.list(file) : Stream.empty()) {
                names = list.map(p -> p.getFileName() + (Files.isDirectory(p) ? "/" : "")).sorted()
                        .collect(Collectors.joining("\n"));
            }
            StandInServer.send(ex, 200, "text/plain; charset=utf-8", (names + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.send(ex, 404, "text/plain; charset=utf-8", ("not found: " + file.getFileName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** multipart 中名为 file 的部分写入目录 dir */
    private static String upload(HttpExchange ex, Path dir) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new IllegalArgumentException("不是 multipart 请求");
        }
        byte[] body = IOUtils.toByteArray(ex.getRequestBody());
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, boundary, 0); at >= 0; ) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, boundary, at + boundary.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
            int fn = head.indexOf("filename=\"");
            if (head.contains("name=\"file\"") && fn >= 0) {
                String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                Path file = dir.resolve(Paths.get(name).getFileName().toString());
                Files.createDirectories(dir);
                // 内容止于下一分隔符前的 CRLF
                try (OutputStream out = Files.newOutputStream(file)) {
                    out.write(body, headEnd + 4, next - 2 - headEnd - 4);
                }
                return "upload " + file;
            }
            at = next;
        }
        throw new IllegalArgumentException("缺少文件 file");
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String unzip(Path zipFile, Path dst) throws IOException {
        int n = 0;
        try (InputStream in = Files.newInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path target = dst.resolve(e.getName()).normalize();
                if (!target.startsWith(dst)) {
                    throw new IllegalArgumentException("路径越界：" + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    n++;
                }
            }
        }
        return "unzip " + zipFile + " -> " + dst + ", files: " + n;
    }

    /** 如 cp -a / mv：目标是已有目录时放入其中，否则作为目标本身 */
    private static String copy(Path src, Path dst, boolean move) throws IOException {
        if (!Files.exists(src)) {
            throw new IOException("不存在：" + src);
        }
        Path target = Files.isDirectory(dst) ? dst.resolve(src.getFileName().toString()) : dst;
        Files.createDirectories(target.getParent());
        if (move) {
            Files.move(src, target, StandardCopyOption.REPLACE_EXISTING);
        } else if (Files.isDirectory(src)) {
            FileUtils.copyDirectory(src.toFile(), target.toFile());
        } else {
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        return (move ? "mv " : "copy ") + src + " -> " + target;
    }
}
