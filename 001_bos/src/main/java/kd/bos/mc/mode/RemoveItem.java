/*
 * Names one item to remove and the output path it applies to. The type is always "jar", because
 * nothing in the class changes it.
 */
package kd.bos.mc.mode;

public class RemoveItem {
    private String type = "jar";
    private String name;
    private String outputPath;

    public RemoveItem(String name, String outputPath) {
        this.name = name;
        this.outputPath = outputPath;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
    
    public String getOutputPath() {
        return outputPath;
    }
}
