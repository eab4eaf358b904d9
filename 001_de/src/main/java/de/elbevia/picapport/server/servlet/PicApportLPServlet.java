/*
 * Streams a JPEG of one photo from a session's view session, chosen by the "vid" and "index"
 * parameters, and passes cx, cy and sq through to writeImageToStream. An unknown vid gives status
 * 205 with an empty body.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Java Servlet that receives and returns jpeg-Images to the requesting
 * Picapport-Mobile clients
 */
@SuppressWarnings("serial")
public class PicApportLPServlet extends PicApportResourceServlet {

    /** Calling Path of this Servlet */
    public static final String SERVLET_PATH = "/lp";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        try {
            // A missing or non-numeric vid throws here. The catch below logs it and answers with
            // an error status, unless the image has already begun.
            final IPicApportViewSession vs = PicApportSession.getInstance(req).getViewSession(Integer.parseInt(req.getParameter("vid")));
            if (vs !=null) {
                // Content type and no-caching headers must be set before the image is written,
                // because writing the body commits the response.
                resp.setContentType("image/jpeg");
                resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                resp.setHeader("Pragma", "no-cache");

                // index uses Integer.parseInt, so a missing index throws NumberFormatException.
                // cx, cy and sq go through string2int instead.
                vs.writeImageToStream( resp.getOutputStream()
                                     , Integer.parseInt(req.getParameter("index"))
                                     ,  StringUtil.string2int(req.getParameter("cx"))
                                     ,  StringUtil.string2int(req.getParameter("cy"))
                                     ,  StringUtil.string2int(req.getParameter("sq"))
                                     );
           } else {
               resp.setStatus(HttpServletResponse.SC_RESET_CONTENT);
           }
           resp.getOutputStream().close();

       } catch (Exception e){
    	   // At trace level 4 or above the full exception is dumped; otherwise one error line is
    	   // logged with a fixed label.
    	   if (GenLog.isTracelevel(4)) {
    	    	GenLog.dumpException(e);
	       } else {
	    	   GenLog.dumpExceptionError("PicApportLPServlet.getResource", e);
	       }
	       if (!resp.isCommitted()) {
	           // A NumberFormatException from a bad vid or index is answered with 400 and any
	           // other failure with 500. Once image bytes have been sent, the status cannot
	           // change, so no error is sent.
	           resp.sendError(e instanceof NumberFormatException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	       }
       }
    }
}
