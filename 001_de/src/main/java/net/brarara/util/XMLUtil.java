package net.brarara.util;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Static helpers writing XML tags.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * One attribute of a tag.
     */
    public static class Attribut {
        private final String name;
        private final String value;

        public Attribut(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Writes {@code <tag a="v" ...>}; attributes with a null value are left out.
     */
    public static void generateXMLTag(PrintWriter pw, String tag, Attribut[] attrs, boolean open) throws IOException {
        if (!open) {
            generateXMLTag(pw, tag, false);
            return;
        }
        pw.print('<');
        pw.print(tag);
        if (attrs != null) {
            for (Attribut a : attrs) {
                if (a.getValue() != null) {
                    pw.print(' ');
                    pw.print(a.getName());
                    pw.print("=\"");
                    pw.print(StringUtil.translateForXml(a.getValue()));
                    pw.print('"');
                }
            }
        }
        pw.print('>');
    }

    /**
     * Writes {@code <tag>} when open, else {@code </tag>}.
     */
    public static void generateXMLTag(PrintWriter pw, String tag, boolean open) throws IOException {
        pw.print(open ? "<" : "</");
        pw.print(tag);
        pw.print('>');
    }

    /**
     * Writes {@code <tag>value</tag>} with the value escaped.
     */
    public static void generateXML(PrintWriter pw, String tag, String value) throws IOException {
        generateXMLTag(pw, tag, true);
        pw.print(StringUtil.translateForXml(value));
        generateXMLTag(pw, tag, false);
    }
}
