package examples;

import de.elbevia.extdevice.printer.Java2DPrinter;
import de.elbevia.stubs.PngPrintService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Prints a text of several lines with Java2DPrinter on the stand-in printer "PNG Printer", which
 * writes each page as a PNG, and lists the pages.
 */
public class PrintExample {

    /**
     * Prints the text on a letter sized page and waits until the job is done.
     */
    public static void print(String text) throws Exception {
        Java2DPrinter printer = new Java2DPrinter("PNG Printer");
        printer.setWidth(8.5f);
        printer.setHeight(11f);
        printer.setTimeToWaitPerCopy(10);
        printer.print(text, null);
        SwingUtilities.invokeAndWait(() -> { });
    }

    public static void main(String[] args) throws Exception {
        File folder = Files.createTempDirectory("print-example").toFile();
        System.setProperty("de.elbevia.stubs.printer.dir", folder.getPath());
        StringBuilder text = new StringBuilder("Photos of the holiday\n\n");
        for (int i = 1; i <= 100; i++) {
            text.append("Photo ").append(i).append(": beach-").append(i).append(".jpg\n");
        }
        print(text.toString());
        String[] pages = PngPrintService.getFolder().list();
        Arrays.sort(pages);
        System.out.println("Printed pages in " + folder + ": " + Arrays.toString(pages));
        System.exit(0);
    }
}
