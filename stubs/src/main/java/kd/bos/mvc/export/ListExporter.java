// Stand-in for the Cosmic host's ListExporter: writes rows under captions into an xlsx temporary file.
package kd.bos.mvc.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;

public class ListExporter {
    private final XSSFWorkbook book = new XSSFWorkbook();
    private final Sheet sheet;

    public ListExporter(String entity, List<KeyValue> captions) {
        sheet = book.createSheet(entity);
        Row head = sheet.createRow(0);
        for (int i = 0; i < captions.size(); i++) {
            head.createCell(i).setCellValue(captions.get(i).getValue());
        }
    }

    public void writeLine(List<Object> values, int rowIndex) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i) == null ? "" : String.valueOf(values.get(i)));
        }
    }

    /** saves the workbook as a temporary file named after the file name; returns its url */
    public String flush(MainEntityType type, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        book.close();
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 7200);
    }
}
