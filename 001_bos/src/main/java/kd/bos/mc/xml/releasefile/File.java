/*
 * Empty type with only a no-arg constructor and no fields.
 */
package kd.bos.mc.xml.releasefile;

/**
 * 旧版补丁清单中的文件节点，已由{@link kd.bos.mc.xml.pkg.RFile}取代
 */
@Deprecated
public class File {

    public File() {
    }
}
