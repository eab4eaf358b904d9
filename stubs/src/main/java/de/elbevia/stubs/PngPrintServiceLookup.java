/*
 * Offers one PNG print service to every javax.print lookup whose flavor is null or supported, and
 * names no default service.
 */
package de.elbevia.stubs;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Makes the stand-in printer PngPrintService known to javax.print (registered in
 * META-INF/services), so PrinterJob.lookupPrintServices() lists it.
 */
public class PngPrintServiceLookup extends PrintServiceLookup {

    private final PngPrintService service = new PngPrintService();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || service.isDocFlavorSupported(flavor) ? new PrintService[] { service } : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] { service };
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return null;
    }
}
