/*
 * Builds a small XLS template with Apache POI, fills it through ExcelProcessor.processXls with the
 * XML sample as data, and prints the filled sheet row by row. writeTemplate must run before
 * processXls, into the folder that HttpServer.ROOT_PATH_HTML names, because processXls is given
 * only the template's file name. read turns the returned bytes back into the first sheet, which is
 * how the tests inspect a result.
 */
package examples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import net.brarara.httpserver.ExcelProcessor;
import net.brarara.httpserver.HttpRequestData;
import net.brarara.httpserver.HttpServer;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Fills an XLS template from XML with ExcelProcessor: a report text (&lt;=res.reports.Title=&gt;),
 * a single value (&lt;=xml.//title=&gt;) and a list (&lt;=xml.//item/name=&gt;) in cells, and a list
 * in a cell comment; the cells below a list move down.
 */
public class ExcelExample {

    /**
     * Three item elements, so the list placeholders in row 3 expand to three rows: names
     * beach.jpg, mountain.jpg, city.jpg in column A and counts 3, 5, 2 in column B.
     */
    public static final String XML = "<report><title>Holiday</title>"
            + "<item><name>beach.jpg</name><count>3</count></item>"
            + "<item><name>mountain.jpg</name><count>5</count></item>"
            + "<item><name>city.jpg</name><count>2</count></item></report>";

    /**
     * Writes the template report.xls into the folder.
     */
    public static void writeTemplate(File dir) throws Exception {
        // Layout: row 1 a report text, row 2 a single value, row 3 a list in A and a list held in
        // B's comment, row 4 a second report text that must move below the expanded list.
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Report");
        sheet.createRow(0).createCell(0).setCellValue("<=res.reports.Title=>");
        sheet.createRow(1).createCell(0).setCellValue("<=xml.//title=>");
        Row list = sheet.createRow(2);
        list.createCell(0).setCellValue("<=xml.//item/name=>");
        Cell counts = list.createCell(1);
        // The anchor spans columns 1 to 3 and rows 2 to 5 for the comment box; the placeholder is
        // the comment's text, so cell B3 itself is left without a value.
        HSSFComment comment = sheet.createDrawingPatriarch().createCellComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 2, (short) 3, 5));
        comment.setString(new HSSFRichTextString("<=xml.//item/count=>"));
        counts.setCellComment(comment);
        sheet.createRow(3).createCell(0).setCellValue("<=res.reports.Total=>");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "report.xls"))) {
            workbook.write(out);
        }
    }

    /**
     * Only the first sheet is returned; the bytes must be a complete XLS workbook, or the
     * HSSFWorkbook constructor throws.
     */
    public static HSSFSheet read(byte[] xls) throws Exception {
        return new HSSFWorkbook(new java.io.ByteArrayInputStream(xls)).getSheetAt(0);
    }

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("excel-example").toFile();
        // Points the server root at the temporary folder that holds report.xls, the name passed to
        // processXls below.
        HttpServer.ROOT_PATH_HTML = dir.getPath();
        writeTemplate(dir);
        // The empty Hashtable passes no extra parameters; the result's content data holds the
        // filled workbook as bytes, hence the cast when writing it.
        HttpRequestData result = ExcelProcessor.processXls("report.xls", new HttpRequestData(XML, "text/xml"), new Hashtable<String, String>());
        File filled = new File(dir, "report-filled.xls");
        Files.write(filled.toPath(), (byte[]) result.getContentdata());
        System.out.println(result.getAdditionalHeaderLines() + " -> " + filled);
        try (FileInputStream in = new FileInputStream(filled)) {
            for (Row row : new HSSFWorkbook(in).getSheetAt(0)) {
                StringBuilder sb = new StringBuilder("Row " + (row.getRowNum() + 1) + ":");
                for (Cell cell : row) {
                    // getStringCellValue expects a text cell; Apache POI throws for a numeric
                    // cell, so this loop relies on every filled cell holding text.
                    sb.append(" | ").append(cell.getStringCellValue());
                }
                System.out.println(sb);
            }
        }
    }
}
