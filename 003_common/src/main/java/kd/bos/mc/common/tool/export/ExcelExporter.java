/*
 * Builds a single-sheet xlsx workbook in memory with Apache POI and stores it in the platform temp
 * file cache, returning a download URL. Callers write text cells by row and column, apply styles,
 * heights, merges, widths and wrapping, then call exportExcel; close releases the workbook and
 * suits try-with-resources. Rows are created on demand by getRow, so any method can address a row
 * that does not exist yet. Row-wide styling touches only cells that already exist, so values must
 * be written before setRowStyle or setRowWrapText.
 */
package kd.bos.mc.common.tool.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mc.common.entity.export.ExcelFont;
import kd.bos.mc.common.entity.export.ExcelStyle;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <pre>
 *   导出Excel(xlsx)，单个工作表
 * </pre>
 */
public class ExcelExporter implements AutoCloseable {

    /**
     * 导出文件在临时文件缓存中的有效期(秒)
     */
    private static final int TIMEOUT = 5000;

    private final XSSFWorkbook workbook;

    private final Sheet sheet;

    /**
     * Created on the first setRowWrapText call and reused afterwards, so all wrapped rows share
     * one workbook style.
     */
    private CellStyle wrapTextStyle;

    public ExcelExporter() {
        this.workbook = new XSSFWorkbook();
        this.sheet = workbook.createSheet();
    }

    /**
     * Creates a new cell at that index each time, replacing any cell already there, so a style set
     * earlier on that position is lost; write values before styling.
     */
    public void createCell(String value, int rowIndex, int cellIndex) {
        getRow(rowIndex).createCell(cellIndex).setCellValue(value);
    }

    public void createCells(List<String> values, int rowIndex) {
        // Values fill columns 0 to size-1 of the row; for example, a list of three strings fills
        // columns 0, 1 and 2.
        for (int i = 0; i < values.size(); i++) {
            createCell(values.get(i), rowIndex, i);
        }
    }

    public void setCellStyle(int rowIndex, int cellIndex, ExcelStyle style) {
        Row row = getRow(rowIndex);
        // Reuses an existing cell so its value survives, creating a blank one only when the
        // position is empty.
        Cell cell = row.getCell(cellIndex);
        if (cell == null) {
            cell = row.createCell(cellIndex);
        }
        // Builds a new CellStyle on every call, so styling cell by cell adds one workbook style
        // each time, unlike setRowStyle, which shares one style across the row.
        cell.setCellStyle(createStyle(style));
    }

    public void setRowStyle(int rowIndex, ExcelStyle style) {
        CellStyle cellStyle = createStyle(style);
        // Iterating a Row visits only cells that exist, so columns never written stay unstyled,
        // and an empty row is left unchanged.
        for (Cell cell : getRow(rowIndex)) {
            cell.setCellStyle(cellStyle);
        }
    }

    /**
     * 行高(磅)，key 为行号
     */
    public void setRowHight(Map<Integer, Float> heights) {
        // Each entry creates its row if needed before setting the height in points.
        heights.forEach((rowIndex, height) -> getRow(rowIndex).setHeightInPoints(height));
    }

    /**
     * 合并单元格，每项为 {首行, 末行, 首列, 末列}
     */
    public void setCellRange(List<Integer[]> ranges) {
        for (Integer[] range : ranges) {
            // The arguments are first row, last row, first column, last column; for example, {0,
            // 0, 0, 3} merges A1 to D1. POI rejects a range of a single cell, or one overlapping
            // an existing merge, with an exception.
            sheet.addMergedRegion(new CellRangeAddress(range[0], range[1], range[2], range[3]));
        }
    }

    /**
     * 列宽(字符数)，key 为列号
     */
    public void setCellWidth(Map<Integer, Integer> widths) {
        // POI column width is in units of 1/256 of a character, so a width of 20 becomes 5120. POI
        // throws for widths above 255 characters.
        widths.forEach((cellIndex, width) -> sheet.setColumnWidth(cellIndex, width * 256));
    }

    public void setRowWrapText(int rowIndex) {
        if (wrapTextStyle == null) {
            wrapTextStyle = workbook.createCellStyle();
            wrapTextStyle.setWrapText(true);
        }
        // Like setRowStyle, this replaces each existing cell's style rather than adding wrapping
        // on top of it.
        for (Cell cell : getRow(rowIndex)) {
            cell.setCellStyle(wrapTextStyle);
        }
    }

    /**
     * 生成文件并存入临时文件缓存
     *
     * @param entityType 引出数据所属实体
     * @param fileName   文件名
     * @return 文件下载地址
     */
    public String exportExcel(MainEntityType entityType, String fileName) throws IOException {
        // The whole workbook is serialized into memory and then copied by toByteArray, so the
        // bytes are held twice at this point.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Returns the URL the cache produces for the stored bytes, which stay available only for
        // TIMEOUT.
        return cache.saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }

    private Row getRow(int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        // Returns the existing row or creates it, so callers never receive null.
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private CellStyle createStyle(ExcelStyle style) {
        CellStyle cellStyle = workbook.createCellStyle();
        // Each part of ExcelStyle is optional, and a null part leaves POI's default for that
        // property.
        if (style.getBackgroundColor() != null) {
            cellStyle.setFillForegroundColor(style.getBackgroundColor().getIndex());
            // The solid foreground pattern is needed for the fill color to show, because POI
            // paints a cell background with the fill's foreground color.
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (style.getAlignmentH() != null) {
            cellStyle.setAlignment(style.getAlignmentH());
        }
        if (style.getAlignmentV() != null) {
            cellStyle.setVerticalAlignment(style.getAlignmentV());
        }
        ExcelFont excelFont = style.getFont();
        if (excelFont != null) {
            // A new Font is created for each style, so styles never share fonts.
            Font font = workbook.createFont();
            font.setFontName(excelFont.getFontName());
            if (excelFont.getColor() != null) {
                font.setColor(excelFont.getColor().getIndex());
            }
            // Bold is always applied, so false explicitly turns bold off.
            font.setBold(excelFont.isBold());
            cellStyle.setFont(font);
        }
        return cellStyle;
    }
}
