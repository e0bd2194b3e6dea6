/*
 * Holds the look of an exported Excel cell: background colour, font, and horizontal and vertical
 * alignment, using Apache POI's enums for colour and alignment.
 */
package kd.bos.mc.common.entity.export;

import java.io.Serializable;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * <pre>
 *   导出Excel样式类
 * </pre>
 */
public class ExcelStyle implements Serializable {
    private static final long serialVersionUID = 4977604701240804610L;

    /**
     * Every field stays null until its setter is called, because no constructor fills them; code
     * that applies the style must handle an unset value.
     */
    private IndexedColors backgroundColor;

    private ExcelFont font;

    private HorizontalAlignment alignmentH;

    private VerticalAlignment alignmentV;

    public IndexedColors getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(IndexedColors backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public ExcelFont getFont() {
        return font;
    }

    public void setFont(ExcelFont font) {
        this.font = font;
    }

    public HorizontalAlignment getAlignmentH() {
        return alignmentH;
    }

    public void setAlignmentH(HorizontalAlignment alignmentH) {
        this.alignmentH = alignmentH;
    }

    public VerticalAlignment getAlignmentV() {
        return alignmentV;
    }

    public void setAlignmentV(VerticalAlignment alignmentV) {
        this.alignmentV = alignmentV;
    }
}
