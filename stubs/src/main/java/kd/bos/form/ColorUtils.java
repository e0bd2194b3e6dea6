// Stand-in for the Cosmic host's ColorUtils: colour names.
package kd.bos.form;

public class ColorUtils {
    public String getColorNameFromRgb(int r, int g, int b) {
        return String.format("#%02x%02x%02x", r, g, b);
    }
}
