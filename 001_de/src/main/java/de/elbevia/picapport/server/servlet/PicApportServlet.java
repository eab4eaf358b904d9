package de.elbevia.picapport.server.servlet;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *This Servlet implements the main picapport servlet
 */
public class PicApportServlet extends PicApportGlobalServlet
{
  // //////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////
  // Constants
  // //////////////////////////////////////////////////////////////////////////

  private static final int DATAFILTER_AB = 25;

  // The Path for that servlet
  public static final String SERVLET_PATH = "/picapport"; //$NON-NLS-1$

  // ##########################################################################
  // The basic Result
  // ##########################################################################
  @Override
  protected InputStream getResource(HttpServletRequest request, HttpServletResponse response, String servletPath)
  {
    //Serves the page named after the servlet path, e.g. /picapport.html
    return super.getResource(request, response, servletPath + ".html"); //$NON-NLS-1$
  }// getResource */

}// class */
