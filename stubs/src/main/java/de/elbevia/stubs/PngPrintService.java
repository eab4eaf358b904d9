/*
 * Acts as a javax.print service that draws each page of a Printable onto a white image and writes
 * it as a PNG named by job, copy and page. Page size comes from the requested printable area.
 * Print jobs therefore leave image files in a folder instead of paper.
 */
package de.elbevia.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a printer (a device): a javax.print service that renders each page of the
 * Printable it gets into a PNG (72 dots per inch) in the folder of the system property
 * de.elbevia.stubs.printer.dir (default: png-printer in the temporary folder), and always reports
 * an empty queue. Its name is the system property de.elbevia.stubs.printer.name, default
 * "PNG Printer".
 */
public class PngPrintService implements PrintService {

    private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.SERVICE_FORMATTED.PAGEABLE };

    private static int jobs = 0;

    @Override
    public String getName() {
        return System.getProperty("de.elbevia.stubs.printer.name", "PNG Printer");
    }

    public static File getFolder() {
        return new File(System.getProperty("de.elbevia.stubs.printer.dir", new File(System.getProperty("java.io.tmpdir"), "png-printer").getPath()));
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            @Override
            public PrintService getPrintService() {
                return PngPrintService.this;
            }

            @Override
            public PrintJobAttributeSet getAttributes() {
                // A real print job returns its job attributes here, but this stub returns null.
                return null;
            }

            // The listener methods only return, so listeners added here never receive the job
            // events that a real print job sends.
            @Override
            public void addPrintJobListener(PrintJobListener listener) {
            }

            @Override
            public void removePrintJobListener(PrintJobListener listener) {
            }

            @Override
            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
            }

            @Override
            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            }

            @Override
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
                try {
                    render((Printable) doc.getPrintData(), attributes);
                } catch (Exception e) {
                    throw new PrintException(e);
                }
            }
        };
    }

    /**
     * Renders every page of every copy; the page is the printable area the job asks for, else
     * letter size.
     */
    private void render(Printable printable, PrintRequestAttributeSet attributes) throws Exception {
        float[] area = { 0, 0, 8.5f, 11 };
        if (attributes != null && attributes.get(MediaPrintableArea.class) != null) {
            area = ((MediaPrintableArea) attributes.get(MediaPrintableArea.class)).getPrintableArea(MediaPrintableArea.INCH);
        }
        int copies = attributes != null && attributes.get(Copies.class) != null ? ((Copies) attributes.get(Copies.class)).getValue() : 1;
        Paper paper = new Paper();
        paper.setSize((area[0] + area[2]) * 72, (area[1] + area[3]) * 72);
        paper.setImageableArea(area[0] * 72, area[1] * 72, area[2] * 72, area[3] * 72);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        File folder = getFolder();
        folder.mkdirs();
        int job;
        synchronized (PngPrintService.class) {
            job = ++jobs;
        }
        for (int copy = 1; copy <= copies; copy++) {
            for (int page = 0; ; page++) {
                BufferedImage image = new BufferedImage((int) Math.ceil(paper.getWidth()), (int) Math.ceil(paper.getHeight()), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fill(new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()));
                g.setColor(Color.BLACK);
                int result = printable.print(g, format, page);
                g.dispose();
                if (result != Printable.PAGE_EXISTS) {
                    break;
                }
                ImageIO.write(image, "png", new File(folder, "job" + job + "-copy" + copy + "-page" + (page + 1) + ".png"));
            }
        }
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        HashPrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
        set.add(new PrinterName(getName(), null));
        // The queue is reported as empty every time, even while a job is rendering.
        set.add(new QueuedJobCount(0));
        return set;
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category.cast(getAttributes().get(category));
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        for (DocFlavor f : FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[] { Copies.class, MediaPrintableArea.class };
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return category == Copies.class || category == MediaPrintableArea.class;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return category == Copies.class ? new Copies(1) : null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        // Every attribute value is accepted here, whatever the category or flavor.
        return true;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return new HashAttributeSet();
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PngPrintService;
    }

    @Override
    public int hashCode() {
        return PngPrintService.class.hashCode();
    }
}
