package de.elbevia.picapport.server.servlet;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet serves the slideshow viewer page
 */
public class PicApportViewerServlet extends PicApportGlobalServlet
{
  // The Path for that servlet
  public static final String SERVLET_PATH = "/picapport_viewer"; //$NON-NLS-1$

  @Override
  protected InputStream getResource(HttpServletRequest request, HttpServletResponse response, String servletPath)
  {
    //Serves the page named after the servlet path, e.g. /picapport_viewer.html
    return super.getResource(request, response, servletPath + ".html"); //$NON-NLS-1$
  }// getResource */

}// class */
