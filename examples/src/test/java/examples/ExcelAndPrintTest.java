/*
 * JUnit tests of ExcelProcessor and of printing through PrintExample. setUp gives every test a
 * fresh temporary folder as server root, writes report.xls into it and sets the folder where
 * printed pages go, so no test sees files of another. fill runs processXls on a template and XML
 * and returns the first sheet; cell reads one text cell; textLines reduces a printed PNG to the
 * line slots holding black pixels.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.stubs.PngPrintService;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExcelProcessor filling templates, and Java2DPrinter printing on the stand-in printer.
 */
class ExcelAndPrintTest {

    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception {
        HttpServer.ROOT_PATH_HTML = dir.getPath();
        ExcelExample.writeTemplate(dir);
        System.setProperty("de.elbevia.stubs.printer.dir", new File(dir, "printed").getPath());
    }

    /**
     * The cast assumes a filled workbook; for a missing template the content is an HTML String,
     * which is why the error test calls processXls directly.
     */
    static HSSFSheet fill(String template, String xml) throws Exception {
        HttpRequestData result = ExcelProcessor.processXls(template, new HttpRequestData(xml, "text/xml"), new Hashtable<String, String>());
        return ExcelExample.read((byte[]) result.getContentdata());
    }

    /**
     * An absent row or cell ends in a NullPointerException, failing the test.
     */
    static String cell(HSSFSheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    @Test
    void listExpandsIntoRowsAndMovesTheCellsBelow() throws Exception {
        // Three items fill rows 3 to 5 (indexes 2 to 4), so Total moves from index 3 to index 5.
        HSSFSheet sheet = fill("report.xls", ExcelExample.XML);
        assertEquals("Photo report", cell(sheet, 0, 0));
        assertEquals("Holiday", cell(sheet, 1, 0));
        assertEquals("beach.jpg", cell(sheet, 2, 0));
        assertEquals("city.jpg", cell(sheet, 4, 0));
        // The comment list fills column B the same way, second count at index 3, and the expanded
        // cells carry no comment.
        assertEquals("5", cell(sheet, 3, 1));
        assertEquals(null, sheet.getRow(3).getCell(1).getCellComment());
        assertEquals("Total", cell(sheet, 5, 0));
    }

    @Test
    void emptyListRemovesTheCellAndMissingTemplateGivesTheErrorPage() throws Exception {
        // No item elements: the list row is removed and Total moves up from index 3 to 2.
        HSSFSheet sheet = fill("report.xls", "<report><title>Empty</title></report>");
        assertEquals("Total", cell(sheet, 2, 0));

        // A missing template yields an HTML page naming the template instead of an XLS.
        HttpRequestData error = ExcelProcessor.processXls("missing.xls", new HttpRequestData(ExcelExample.XML, "text/xml"), new Hashtable<String, String>());
        assertEquals("text/html", error.getContentType());
        assertTrue(((String) error.getContentdata()).contains("Template: missing.xls"), (String) error.getContentdata());
    }

    @Test
    void twoListsInOneColumnEachExpandAtTheirOwnCell() throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet template = workbook.createSheet("Lists");
        String[] cells = { "Fotos:", "<=xml.//photo=>", "Personen:", "<=xml.//person=>", "Ende" };
        for (int i = 0; i < cells.length; i++) {
            template.createRow(i).createCell(0).setCellValue(cells[i]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "lists.xls"))) {
            workbook.write(out);
        }
        String persons = "<person>Anna</person><person>Ben</person><person>Cem</person>";
        // Four photos take rows 1 to 4, pushing Personen: from index 2 to 5, the three persons to
        // 6 to 8 and Ende to 9: each list expands at its own row.
        assertEquals("[Fotos:, p1.jpg, p2.jpg, p3.jpg, p4.jpg, Personen:, Anna, Ben, Cem, Ende]",
                columnA("<x><photo>p1.jpg</photo><photo>p2.jpg</photo><photo>p3.jpg</photo><photo>p4.jpg</photo>" + persons + "</x>"));
        // With no photo elements the photo row disappears and every row below moves up by one.
        assertEquals("[Fotos:, Personen:, Anna, Ben, Cem, Ende]", columnA("<x>" + persons + "</x>"));
    }

    private static String columnA(String xml) throws Exception {
        List<String> values = new ArrayList<String>();
        for (Row row : fill("lists.xls", xml)) {
            // Rows with no cell in column A are skipped rather than added as empty values.
            if (row.getCell(0) != null) {
                values.add(row.getCell(0).getStringCellValue());
            }
        }
        return values.toString();
    }

    @Test
    void dateGoesIntoANumericCellAndAnEmptyElementJoinsAsEmptyText() throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet template = workbook.createSheet("Dates");
        Row row = template.createRow(0);
        Cell date = row.createCell(0);
        // A numeric cell with its placeholder in a comment: the filled value must stay numeric,
        // read back below as a Date.
        date.setCellValue(0.0);
        HSSFComment comment = template.createDrawingPatriarch().createCellComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 3, 4));
        comment.setString(new HSSFRichTextString("<=xml.//date=>"));
        date.setCellComment(comment);
        // The toString form joins all matches into one cell with commas instead of adding rows;
        // the empty tag gives an empty entry, hence sea,,sun.
        row.createCell(1).setCellValue("<=xml[toString].//tag=>");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "dates.xls"))) {
            workbook.write(out);
        }
        Date taken = new GregorianCalendar(2016, Calendar.SEPTEMBER, 21, 23, 28).getTime();
        // The text uses the default locale's short date-time format, which keeps only minutes, so
        // the expected Date is built without seconds.
        String text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(taken);
        HSSFSheet sheet = fill("dates.xls", "<x><date>" + text + "</date><tag>sea</tag><tag/><tag>sun</tag></x>");
        assertEquals(taken, sheet.getRow(0).getCell(0).getDateCellValue());
        assertEquals("sea,,sun", cell(sheet, 0, 1));
    }

    @Test
    void xlsExportIsShownWhenTheTemplateLiesBesideTheStylesheet() {
        // report.xsl has report.xls beside it from setUp, so the flag is set to true; other.xsl
        // has no template and no key is added.
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("xsl", new String[] { "report.xsl" });
        ExcelProcessor.addShowXlsExportIfNeeded(params);
        assertEquals("true", params.get("showXlsExport")[0]);
        params.clear();
        params.put("xsl", new String[] { "other.xsl" });
        ExcelProcessor.addShowXlsExportIfNeeded(params);
        assertEquals(null, params.get("showXlsExport"));
    }

    /**
     * @return the line slots (line height of Serif 10) that hold black text on the page
     */
    static List<Integer> textLines(File png) throws Exception {
        BufferedImage page = ImageIO.read(png);
        int lineHeight = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
                .getFontMetrics(new Font("Serif", Font.PLAIN, 10)).getHeight();
        List<Integer> lines = new ArrayList<Integer>();
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // The slot is y divided by the Serif 10 line height; a pixel row with any pure
                // black pixel (alpha masked off) adds its slot once, so slots come out top to
                // bottom without repeats.
                if ((page.getRGB(x, y) & 0xFFFFFF) == 0 && !lines.contains(y / lineHeight)) {
                    lines.add(y / lineHeight);
                    break;
                }
            }
        }
        return lines;
    }

    @Test
    void textStartingWithANewlineKeepsItsLinesAndLongTextTakesSeveralPages() throws Exception {
        PrintExample.print("\nAlpha\nBeta\n");
        File[] pages = PngPrintService.getFolder().listFiles();
        assertEquals(1, pages.length);
        // three banner lines, the empty line, then Alpha and Beta
        assertEquals("[4, 5]", textLines(pages[0]).toString());
        // drawn in Serif 10, the font that spaces the lines
        BufferedImage page = ImageIO.read(pages[0]);
        // The rightmost black pixel plus one must be within 2 pixels of the wider word's Serif 10
        // width.
        int right = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if ((page.getRGB(x, y) & 0xFFFFFF) == 0) {
                    right = Math.max(right, x);
                }
            }
        }
        FontMetrics serif = page.createGraphics().getFontMetrics(new Font("Serif", Font.PLAIN, 10));
        int width = Math.max(serif.stringWidth("Alpha"), serif.stringWidth("Beta"));
        assertTrue(Math.abs(right + 1 - width) <= 2, right + 1 + " / " + width);

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            text.append("line ").append(i).append('\n');
        }
        PrintExample.print(text.toString());
        // The count covers the whole print folder, which is not emptied between the two prints of
        // this test.
        assertEquals(4, PngPrintService.getFolder().list().length);
    }
}
