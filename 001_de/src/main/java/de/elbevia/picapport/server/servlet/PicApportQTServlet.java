package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportQueryManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 *This Servlet delivers the thumbnail image for a query id.
 */
public class PicApportQTServlet extends PicApportResourceServlet
{
  // The Path for that Servlet
  public static final String SERVLET_PATH = "/qt";            // $NON-NLS-1$


  // Sync. Object
  private static Object dummyFolderSem = new Object();

  //A cached placeholder thumbnail for folders
  private static volatile BufferedImage dummyFolderImage = null;


  /**
   * Replaces the inherited resource serving entirely, so no If-Modified-Since or Last-Modified
   * handling happens for thumbnails.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      // Set before any bytes are written, so the folder placeholder below is also sent as
      // image/jpeg.
      response.setContentType("image/jpeg");                                    //$NON-NLS-1$
      response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");//$NON-NLS-1$ //$NON-NLS-2$
      //HTTP 1.0 header
      response.setHeader("Pragma", "no-cache");                                 //$NON-NLS-1$ //$NON-NLS-2$

      String qid = request.getParameter(PicApportResourceServlet.QID);
      PicApportQueryManager pam = PicApportQueryManager.getInstance();

      // When no thumbnail file comes back for the qid, the folder placeholder is sent instead of
      // an error.
      File img = pam.getThumbFileForQID(qid);

      //If there ist a valid ThumbImg get it, if not get folder default img
      if (img != null)
      {
        // is that Request a square thumb
        String squared = request.getParameter(PicApportResourceServlet.SQ);
        if (squared != null)
        {
          // Sizes below 16 are raised to 16, e.g. sq=4 gives a 16-pixel square.
          int sq = Math.max(16, StringUtil.string2int(squared));

          CcJpegUtils.getInstance().writeSquareImage(response.getOutputStream(), img, sq);
        } else
        {
          CcJpegUtils.getInstance().writeUnscaledImage(response.getOutputStream(), img);
        }
      } else
      {
        CcJpegUtils.getInstance().writeImage(getDummyFolderImage(), response.getOutputStream());
      }
      response.getOutputStream().close();

    } catch (Exception e)
    {
      // Failures are only logged and no error status is sent, so the client may get a partial or
      // empty image.
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpException(e);
      } else
      {
        GenLog.dumpExceptionError("PicApportQTServlet.getResource", e);      //$NON-NLS-1$
      }

    }

  }//* end doGet */

  /**
   * Builds the placeholder once and reuses it for every later request; the lock keeps two first
   * requests from both building it.
   */
  private BufferedImage getDummyFolderImage()
  {
    synchronized (dummyFolderSem)
    {
      if (dummyFolderImage == null)
      {
        ImageIcon ic = GenImage.iconFactory("icon_folder_80.jpg");              //$NON-NLS-1$
        // TYPE_INT_RGB has no alpha channel, which suits the JPEG output.
        dummyFolderImage = new BufferedImage(ic.getIconWidth(), ic.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        dummyFolderImage.getGraphics().drawImage(ic.getImage(), 0, 0, null);
      }
      return dummyFolderImage;
    }
  }//* end getDummyFolderImage */

}//* end class PicApportQTServlet */
