/*
 * Copies and moves files on Windows servers, either by running cmd with xcopy or move through
 * ProcessHelper or directly with Commons IO. Each method first normalises the destination with
 * getTruePath, and a failed command surfaces as an Exception carrying the helper's message.
 */
package kd.bos.mc.utils;

import java.io.File;

import kd.bos.mc.mode.MCFile;
import kd.bos.util.StringUtils;

/**
 * @description win服务器上,文件复制
 */
public class Windows {

    /**
     * 在本地盘复制文件
     */
    public static void copyFile(String src, String des) throws Exception {
        // Uses Java IO rather than the command line and places the file inside the des directory.
        copy4IO(src, des, true);
    }

    /**
     * win命令行复制
     * 
     * @param src 源文件地址
     * @param des 目标地址
     * @param isFile true为文件
     */
    public static void copy(String src, String des, boolean isFile) throws Exception {
        String truePath = getTruePath(des);
        String[] cmd;
        if (isFile) {
            // xcopy asks whether the target is a file or a directory; the echoed f or d answers
            // that prompt so the command does not wait for input, and /Y skips overwrite
            // confirmation.
            cmd = new String[] {"cmd", "/c", "echo", "f", "|", "xcopy", "/Y", src, truePath};
        } else {
            // Appending \* with /E copies the folder's contents, subdirectories included, into
            // truePath rather than the folder itself.
            cmd = new String[] {"cmd", "/c", "echo", "d", "|", "xcopy", "/Y", "/E", src + "\\*", truePath};
        }
        ProcessHelper processHelper = new ProcessHelper(cmd);
        if (!processHelper.execute()) {
            throw new Exception(processHelper.getMessage());
        }
    }

    /**
     * 移动文件夹或文件
     * 
     * @param src 源文件或路径
     * @param des 目标地址
     */
    public static void moveFile(String src, String des) throws Exception {
        String truePath = getTruePath(des);
        String[] cmd;
        cmd = new String[] {"cmd", "/c", "echo", "d", "|", "move", "/Y", src, truePath};
        ProcessHelper processHelper = new ProcessHelper(cmd);
        if (!processHelper.execute()) {
            throw new Exception(processHelper.getMessage());
        }
    }

    /**
     * 直接IO复制文件
     */
    public static void copy4IO(String src, String des, boolean isFile) throws Exception {
        String truePath = getTruePath(des);
        File srcFile = new MCFile(src).getFile();
        File destFile = new MCFile(truePath).getFile();
        if (isFile) {
            // Commons IO puts src inside destFile; the directory branch copies the source folder
            // itself as a child of destFile, not just its contents.
            org.apache.commons.io.FileUtils.copyFileToDirectory(srcFile, destFile);
        } else {
            org.apache.commons.io.FileUtils.copyDirectoryToDirectory(srcFile, destFile);
        }
    }

    /**
     * 获取系统正确路径
     */
    public static String getTruePath(String path) {
        String p = Tools.getPathString(path);
        if (StringUtils.isNotEmpty(path)) {
            p = p.replaceFirst("file://", StringUtils.getEmpty());
        }
        return p;
    }

}
