/*
 * Verifies an unpacked exclusive patch directory against its check_sum.json. The constructor reads
 * that file, builds a public key from its public_key field, and decrypts the files field with that
 * key into a CheckSum of expected hashes. check then compares the SHA-256 of kdpkgs.xml with the
 * recorded checksum. Next it walks the whole tree and rejects any file outside jar/, dm/ and
 * webapp/ other than kdpkgs.xml and check_sum.json. Finally it hashes every file by relative path
 * and requires the jar, dm and webapp hash maps to match the recorded ones exactly. Any mismatch
 * throws KDException or IllegalPatchException.
 */
package kd.bos.mc.upload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.utils.Hash;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class ExclusivePatchParser {

    private static final Logger logger = LoggerBuilder.gotLogger(ExclusivePatchParser.class);

    /**
     * Read from the patch root and also allowed there by illegalStructure, so the checksum file
     * itself never counts as an unexpected file.
     */
    private static final String VALIDATE_FILE_NAME = "check_sum.json";
    private final File exclusivePatch;
    private CheckSum checkSum;
    /**
     * Relative path to SHA-256 hex for every file in the patch, including the two root files; it
     * stays null until check calls parseFileCert.
     */
    private Map<String, String> fileCert;

    public ExclusivePatchParser(File exclusivePatch) {
        this.exclusivePatch = exclusivePatch;
        // Parsing happens at construction, so an unreadable or undecryptable checksum file fails
        // before check is called.
        this.readCheckSumFile();
    }

    /**
     * Order matters: the structure scan must precede parseFileCert, and parseFileCert must precede
     * the three section checks, which read fileCert.
     */
    public void check() {
        this.checkProfile();
        List<File> list = this.listPatchStructure();
        this.parseFileCert(list);
        this.checkJar();
        this.checkDM();
        this.checkWebapp();
    }

    private List<File> listPatchStructure() {
        List<File> files = new LinkedList<>();
        listFiles(files, this.exclusivePatch);
        // Paths are made relative by removing the root prefix, so "/tmp/p/jar/a.jar" becomes
        // "jar/a.jar".
        String absolutePath = this.exclusivePatch.getAbsolutePath() + File.separator;
        boolean illegal = files.stream().map(file -> file.getAbsolutePath()
                .replace(absolutePath, StringUtils.getEmpty()))
                .anyMatch(this::illegalStructure);
        if (illegal) {
            throw new IllegalPatchException("补丁内容与描述文件内容不一致");
        }
        return files;
    }

    /**
     * Example: "jar/a.jar" and "kdpkgs.xml" are legal, while "lib/a.jar", "readme.txt" or a plain
     * file named "jar" are not.
     */
    private boolean illegalStructure(String path) {
        return !(
                path.startsWith("jar" + File.separator) ||
                        path.startsWith("dm" + File.separator) ||
                        path.startsWith("webapp" + File.separator) ||
                        path.equals("kdpkgs.xml") ||
                        path.equals(VALIDATE_FILE_NAME)
        );
    }

    private void checkWebapp() throws IllegalPatchException {
        Map<String, String> profile = this.checkSum.getWebapp();
        Map<String, String> local = this.grepWebappFileCert();
        // Passes only when the sizes are equal and every recorded entry has the same local hash;
        // equal sizes plus every recorded key present means the key sets are identical.
        if (!(profile.size() == local.size() && !isNotMatch(profile, local))) {
            throw new IllegalPatchException("补丁内容与描述文件内容不一致");
        }
    }

    private void checkDM() throws IllegalPatchException {
        Map<String, String> profile = this.checkSum.getDm();
        Map<String, String> local = this.grepDMFileCert();
        if (!(profile.size() == local.size() && !isNotMatch(profile, local))) {
            throw new IllegalPatchException("补丁内容与描述文件内容不一致");
        }
    }

    private void checkJar() throws IllegalPatchException {
        Map<String, String> profile = this.checkSum.getJar();
        Map<String, String> local = this.grepJarFileCert();
        if (!(profile.size() == local.size() && !isNotMatch(profile, local))) {
            throw new IllegalPatchException("补丁内容与描述文件内容不一致");
        }
    }

    /**
     * A recorded path with no local file gives a null localHash, which counts as a mismatch.
     */
    private boolean isNotMatch(Map<String, String> profile, Map<String, String> local) {
        return profile.entrySet().stream().anyMatch(e -> {
            String key = e.getKey();
            String hash = e.getValue();
            String localHash = local.get(key);
            return !hash.equals(localHash);
        });
    }

    /**
     * The bare "webapp" prefix is enough here because the structure scan has already rejected
     * every other top-level name.
     */
    private Map<String, String> grepWebappFileCert() {
        return fileCert.entrySet().stream()
                .filter(e -> e.getKey().startsWith("webapp"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, String> grepDMFileCert() {
        return fileCert.entrySet().stream()
                .filter(e -> e.getKey().startsWith("dm"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, String> grepJarFileCert() {
        return fileCert.entrySet().stream()
                .filter(e -> e.getKey().startsWith("jar"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private void parseFileCert(List<File> files) {
        this.fileCert = certFiles(files);
    }

    private Map<String, String> certFiles(List<File> files) {
        String absolutePath = this.exclusivePatch.getAbsolutePath() + File.separator;
        // Each file is hashed in full; keys are unique because each file has a distinct path.
        return files.stream().collect(Collectors.toMap(file -> file.getAbsolutePath().replace(absolutePath, StringUtils.getEmpty()), Hash::sha256Hex));
    }

    private void listFiles(List<File> files, File directory) {
        // listFiles returns null when the path is not a readable directory, and that subtree is
        // silently skipped; empty directories add nothing.
        File[] found = directory.listFiles();
        if (found != null) {
            for (File file : found) {
                if (file.isFile()) {
                    files.add(file);
                } else {
                    listFiles(files, file);
                }
            }
        }
    }

    private void checkProfile() {
        File file = new File(this.exclusivePatch.getAbsolutePath(), "kdpkgs.xml");
        // The descriptor is checked separately because the per-section maps do not cover root
        // files.
        String sha256Hex = Hash.sha256Hex(file);
        if (!sha256Hex.equals(this.checkSum.getCheckSum())) {
            throw new KDException("补丁文件内容可能被篡改，请重新获取补丁上传");
        }
    }

    private void readCheckSumFile() {
        // An IOException, including a missing check_sum.json, becomes a KDException; a JSON parse
        // error is unchecked and propagates as-is.
        try (InputStream input = Files.newInputStream(new File(this.exclusivePatch.getAbsolutePath(), VALIDATE_FILE_NAME).toPath())) {
            JSONObject data = JSON.parseObject(IOUtils.toString(input));
            PublicKey publicKey = parsePublicKey(data);
            this.parseContent(data, publicKey);
        } catch (IOException e) {
            logger.error("read check sum file error.", e);
            throw new KDException("读取校验文件异常,补丁文件异常," + e.getMessage());
        }
    }

    private PublicKey parsePublicKey(JSONObject data) {
        try {
            // The key is built from the public_key field of the same file, and any failure becomes
            // a KDException.
            return RSAEncrypterUtil.getPublicKey(data.getString("public_key"));
        } catch (Exception e) {
            logger.error("parse public key error.", e);
            throw new KDException("解析check_sum.json文件异常，" + e.getMessage());
        }
    }

    private void parseContent(JSONObject data, PublicKey publicKey) {
        try {
            String files = data.getString("files");
            // The files field is decrypted with that key and the plaintext parsed as JSON; any
            // failure, including a missing field, ends in a KDException.
            JSONObject content = JSON.parseObject(RSAEncrypterUtil.decrypt(files, publicKey));
            this.checkSum = new CheckSum(content);
        } catch (Exception e) {
            logger.error("parse files error.", e);
            throw new KDException("解析check_sum.json文件异常，" + e.getMessage());
        }
    }
}
