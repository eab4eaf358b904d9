/*
 * Answers an HTTP GET by issuing the restorefromtray command and then returning a short HTML page
 * that names it. The request's parameters are never read.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportCmdQueue;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Brings the window of the server back from the tray.
 */
public class PicApportRestoreFromTrayServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        PicApportCmdQueue.executeCommand("restorefromtray");
        // The charset set here, before getWriter, is the encoding the writer then uses.
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().print("<html><body><p>restorefromtray</p></body></html>");
    }
}
