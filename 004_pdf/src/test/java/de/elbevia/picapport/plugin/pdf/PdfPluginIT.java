/*
 * Builds a two-page PDF with PDFBox, A4 then A5, with a title and a keyword in its document
 * information, and runs the program with the PDF plugin over it. The PDF must be found both by a
 * word of its title and by its keyword. Its preview, written beside it, must have the size of the
 * first page.
 */
package de.elbevia.picapport.plugin.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestProcess;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPluginIT {

    @TempDir
    File home;

    @Test
    void pdfIsFoundByTitleAndKeywordWithItsFirstPageAsPreview() throws Exception {
        File photos = new File(home, "photos");
        photos.mkdirs();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 24);
            content.moveTextPositionByAmount(100, 700);
            content.drawString("Page one");
            content.endText();
            // The content stream must be closed before the document is saved.
            content.close();
            doc.addPage(new PDPage(PDPage.PAGE_SIZE_A5));
            doc.getDocumentInformation().setTitle("Quarterly Report");
            doc.getDocumentInformation().setKeywords("finance");
            doc.save(new File(photos, "report.pdf").getPath());
        }
        TestProcess.installPlugin(home);
        try (TestProcess server = new TestProcess(home, "robot.root.0.id=photos", "robot.root.0.path=" + photos)) {
            server.start().awaitPort(server.port);
            server.awaitCount("quarterly", 1);
            assertEquals(1, server.count("finance"));
            BufferedImage preview = ImageIO.read(new File(photos, "report.pdf.jpg"));
            // the first page, A4 at 96 dpi
            assertEquals(794, preview.getWidth());
            assertEquals(1123, preview.getHeight());
            assertTrue(server.exit());
        }
    }
}
