package net.brarara.httpserver;

/**
 * Settings of the HTTP server's pages.
 */
public final class HttpServer {

    /**
     * The folder of the page and spreadsheet templates: system property
     * net.brarara.httpserver.root, default "html".
     */
    public static String ROOT_PATH_HTML = System.getProperty("net.brarara.httpserver.root", "html");

    private HttpServer() {
    }
}
