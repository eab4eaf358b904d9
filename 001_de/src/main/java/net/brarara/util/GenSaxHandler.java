package net.brarara.util;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the application's SAX handlers: content and error handler in one. Errors are thrown,
 * warnings are logged.
 */
public class GenSaxHandler extends DefaultHandler {

    protected GenSaxHandler() {
    }

    @Override
    public void warning(SAXParseException e) {
        GenLog.dumpWarningMessage("XML line " + e.getLineNumber() + ": " + e.getMessage());
    }

    @Override
    public void error(SAXParseException e) throws SAXParseException {
        throw e;
    }
}
