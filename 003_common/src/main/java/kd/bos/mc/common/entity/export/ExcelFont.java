/*
 * Immutable font description that ExcelExporter turns into a POI Font when it builds a cell style.
 */
package kd.bos.mc.common.entity.export;

import java.io.Serializable;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * <pre>
 *   导出Excel字体
 * </pre>
 */
public class ExcelFont implements Serializable {
    private static final long serialVersionUID = -1245071537310906316L;

    private String fontName;

    /**
     * May be null; the exporter then leaves the POI font color at its default.
     */
    private IndexedColors color;

    private boolean bold;

    public ExcelFont(String fontName, IndexedColors color, boolean bold) {
        this.fontName = fontName;
        this.color = color;
        this.bold = bold;
    }

    public String getFontName() {
        return fontName;
    }

    public IndexedColors getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }
}
