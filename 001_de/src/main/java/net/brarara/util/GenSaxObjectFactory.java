/*
 * Maps one bean class to XML and back by reflection, following the descriptor the prototype
 * supplies. Parsing builds a bean through the String constructor for each matching element, with
 * arguments taken from its attributes. It then passes the text of known child elements to their
 * setters. Writing calls the getters to produce a root element that wraps one bean element with
 * its attributes and children.
 */
package net.brarara.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes GenSaxEnabled beans as XML and reads them back, as their GenSaxDescriptor says.
 */
public class GenSaxObjectFactory {

    private final GenSaxDescriptor descriptor;

    public GenSaxObjectFactory(GenSaxEnabled prototype) throws NoSuchMethodException {
        // The descriptor is read once, so this factory serves only the class it describes.
        this.descriptor = prototype.getGenSaxDescriptor();
    }

    /**
     * @return every bean found in the file, in document order
     */
    public List parse(File xml) throws SAXException, IOException {
        final List<Object> beans = new ArrayList<Object>();
        GenSaxHandler handler = new GenSaxHandler() {
            // bean is the element being filled and text collects the current child's characters.
            // Both are null outside those elements, so stray text is ignored.
            private Object bean;
            private StringBuilder text;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if (qName.equals(descriptor.element)) {
                    Object[] args = new Object[descriptor.attrNames.length];
                    for (int i = 0; i < args.length; i++) {
                        String v = attributes.getValue(descriptor.attrNames[i]);
                        // A missing attribute becomes an empty string, because the constructor
                        // takes one String per attribute name, in descriptor order.
                        args[i] = v == null ? "" : v;
                    }
                    try {
                        bean = descriptor.constructor.newInstance(args);
                    } catch (ReflectiveOperationException e) {
                        throw new SAXException(e);
                    }
                    // The bean is listed as soon as it is built, and later setter calls change
                    // that same object.
                    beans.add(bean);
                } else if (bean != null && descriptor.childElements.contains(qName)) {
                    text = new StringBuilder();
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (text != null) {
                    text.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                int idx = descriptor.childElements.indexOf(qName);
                // Only a child opened inside a bean has non-null text. Its text goes to the setter
                // at the same index, and clearing text stops further appending.
                if (bean != null && idx >= 0 && text != null) {
                    try {
                        descriptor.childSetters.get(idx).invoke(bean, text.toString());
                    } catch (ReflectiveOperationException e) {
                        throw new SAXException(e);
                    }
                    text = null;
                } else if (qName.equals(descriptor.element)) {
                    // Dropping the reference means child elements outside any bean element are
                    // ignored.
                    bean = null;
                }
            }
        };
        try {
            // ParserConfigurationException is wrapped so that callers see only SAX and IO
            // exceptions.
            SAXParserFactory.newInstance().newSAXParser().parse(xml, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return beans;
    }

    /**
     * Writes {@code <root attrs><element .../></root>} in UTF-8.
     *
     * @param prolog text after the XML declaration, null for none
     */
    public void toXml(File out, String prolog, GenSaxEnabled bean, String rootElement, XMLUtil.Attribut[] rootAttrs, boolean autoIndent)
            throws UnsupportedEncodingException, FileNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        String nl = autoIndent ? "\n" : "";
        String indent = autoIndent ? "  " : "";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF-8"))) {
            pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl);
            if (prolog != null) {
                pw.print(prolog + nl);
            }
            XMLUtil.Attribut[] attrs = new XMLUtil.Attribut[descriptor.attrNames.length];
            for (int i = 0; i < attrs.length; i++) {
                Object v = descriptor.getters[i].invoke(bean);
                // A null getter result stays null rather than becoming the text "null".
                attrs[i] = new XMLUtil.Attribut(descriptor.attrNames[i], v == null ? null : v.toString());
            }
            XMLUtil.generateXMLTag(pw, rootElement, rootAttrs, true);
            pw.print(nl + indent);
            XMLUtil.generateXMLTag(pw, descriptor.element, attrs, true);
            pw.print(nl);
            for (int i = 0; i < descriptor.childElements.size(); i++) {
                Object v = descriptor.childGetters.get(i).invoke(bean);
                // Children whose getter returns null are left out, so parse never calls their
                // setters.
                if (v != null) {
                    pw.print(indent + indent);
                    XMLUtil.generateXML(pw, descriptor.childElements.get(i), v.toString());
                    pw.print(nl);
                }
            }
            pw.print(indent);
            XMLUtil.generateXMLTag(pw, descriptor.element, false);
            pw.print(nl);
            XMLUtil.generateXMLTag(pw, rootElement, false);
            pw.print(nl);
        } catch (IOException e) {
            // Every IOException here, including UnsupportedEncodingException, reaches the caller
            // as a FileNotFoundException carrying only the message.
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
