package net.brarara.httpserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A generated page: its content (bytes or text), its content type and extra header lines.
 */
public class HttpRequestData {

    private final Object contentdata;
    private final String contentType;
    private final List<String> additionalHeaderLines = new ArrayList<String>();

    public HttpRequestData(byte[] content, String contentType) {
        this.contentdata = content;
        this.contentType = contentType;
    }

    public HttpRequestData(String content, String contentType) {
        this.contentdata = content;
        this.contentType = contentType;
    }

    /**
     * @return the content, a byte[] or a String
     */
    public Object getContentdata() {
        return contentdata;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * @param headerLine a raw header, e.g. "Content-Disposition: attachment; filename=x.xls"
     */
    public void addAdditionalHeaderLine(String headerLine) {
        additionalHeaderLines.add(headerLine);
    }

    public List<String> getAdditionalHeaderLines() {
        return additionalHeaderLines;
    }
}
