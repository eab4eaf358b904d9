package de.elbevia.picapport.server.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

/**
 * A PicApportResourceServlet that parses the given content
 * to get the variable IDs and uses them
 * to get the concrete values form
 * a defined parsing-method and inserts this values.
 *
 */
public class PicApportServerPageServlet extends PicApportResourceServlet
{
  // ////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////
  // Constants
  // ////////////////////////////////////////////////////////////////////////


  //res bundle
  protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res"); //$NON-NLS-1$

  /**
   * The mask defining the begin of a variable
   */
  private final static String MASK_LEFT = "$$"; //$NON-NLS-1$

  /**
   * The mask defining the end of a variable
   */
  private final static String MASK_RIGHT = "$$"; //$NON-NLS-1$

  /**
   * The method prefix that marks a method as parsing-method
   */
  private final static String METHOD_PREFIX = "parse"; //$NON-NLS-1$

  // ////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////
  // Variables
  // ////////////////////////////////////////////////////////////////////////

  /**
   * The parseable Variables.
   * Initialized by getVariableNames()
   */
  private volatile String[] variableNames = null;

  // ////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////
  // Class Methods
  // ////////////////////////////////////////////////////////////////////////

  public String resParseVar(String name)
  {
    try
    {

      // Expects the full token with masks and '@', e.g. "$$@title$$" (length 10) looks up key
      // "title" via substring(3, 8), skipping the '@'.
      if (name.length() > (MASK_LEFT.length() + MASK_RIGHT.length()))
      {
        return res.getString(name.substring(MASK_LEFT.length() + 1, name.length() - MASK_RIGHT.length()));
      } else
      {
        return "@NA"; //$NON-NLS-1$
      }
    } catch (Exception e)
    {
      // Unknown keys are logged and rendered as "@NA" instead of failing the page.
      GenLog.dumpErrorMessage("PicApportServerPageServlet.resParseVar: Var not in res-file:" + name); //$NON-NLS-1$

      return "@NA"; //$NON-NLS-1$
    }
  }// resParseVar */

  // ///////////////////////////////////////////////////////////////////////////
  // ///////////////////////////////////////////////////////////////////////////
  // get the variable names - one parsing-method is needed
  // per variable
  // ///////////////////////////////////////////////////////////////////////////
  public String[] getVariableNames()
  {
    // Built lazily; concurrent first calls may both build it, but they produce equal arrays, and
    // volatile publishes the result.
    if (this.variableNames == null)
    {
      List<String> varList = new ArrayList<String>();
      //for all methods in the class
      for (Method m : getClass().getMethods())
      {
        // Only public methods count, since getMethods() returns no others; e.g.
        // parseUser(HttpServletRequest) returning String yields "$$User$$".
        if (
                (m.getName().startsWith(METHOD_PREFIX)) // prefix and
                        && (m.getParameterTypes().length == 1) // 1 parameter ...
                        && (m.getReturnType().equals(String.class))) // and String-return
        {
          // add the method-name without prefix and masks to the variable-list
          //  ..yes ... the method-name IS the variable .....
          varList.add(MASK_LEFT
                  + m.getName().substring(METHOD_PREFIX.length())
                  + MASK_RIGHT);
        }
      }//for all methods

      this.variableNames = varList.toArray(new String[varList.size()]);
    }

    return this.variableNames;
  }// getVariableNames */

  /**
   * Returns the current time, so If-Modified-Since only matches within the same second and pages
   * are effectively rebuilt on every request.
   */
  @Override
  protected long getLastModified(HttpServletRequest request, HttpServletResponse response)
  {
    //Force overwrite the PicApportStatus timestamp since no static content
    return System.currentTimeMillis();
  }// getLastModified */

  // ##########################################################################
  private String getVariable(HttpServletRequest request, String varName)
  {
    // Strips the masks and adds the prefix, e.g. "$$User$$" becomes "parseUser".
    String methodName = METHOD_PREFIX
            + varName.substring(MASK_LEFT.length(), varName.length()
            - MASK_RIGHT.length());

    try
    {
      return (String) getClass().getMethod(methodName,
              new Class[]{HttpServletRequest.class}).invoke(this, new Object[]{request});
    } catch (Exception e)
    {
      // A missing method or one that throws renders as "@NA".
      GenLog.dumpErrorMessage("Missing or Error in Method: " + methodName); //$NON-NLS-1$
      return "@NA"; //$NON-NLS-1$
    }
  }// getVariable */

  // ##########################################################################

  /**
   * Parses the given Input for variables and
   * places the value of the present methods
   * @return InputStream with the parsed content */
  @Override
  protected InputStream getResource(HttpServletRequest request,
                                    HttpServletResponse response, String servletPath)
  {
    try
    {
      InputStream resource = super.getResource(request, response, servletPath);
      // Without any parse methods the raw stream is returned as is, and "$$@" resource keys are
      // not resolved either.
      if (resource != null && getVariableNames().length > 0)
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(resource, Charset.forName("utf-8")));//$NON-NLS-1$

        try
        {
          StringWriter writer = new StringWriter();
          String line;
          while ((line = in.readLine()) != null)
          {
            // Line endings become "\n", and a final newline is added even if the file had none.
            writer.write(line + "\n"); //$NON-NLS-1$
          }
          // The set is built once per request for lookups inside the scan loop.
          Set<String> vars = new HashSet<String>(Arrays.asList(getVariableNames()));
          String content = writer.toString();
          StringBuffer sb = new StringBuffer();

          int found = 0;
          int last = 0;

          while ((found = content.indexOf(MASK_LEFT, last)) >= 0)
          {
            // get the text "left" of the mask
            sb.append(content.substring(last, found));

            // get the next position of the MASK_RIGHT
            int nextFound = content.indexOf(MASK_RIGHT, found + MASK_LEFT.length());

            // found a MASK right ?
            if (nextFound >= 0)
            {
              // got a possible variablename
              // from begin of left mask +
              // position of mask_right + mask_right length
              String possibleVarName = content.substring(found, nextFound + MASK_RIGHT.length());

              // $$@ is resource word ...
              if ((possibleVarName.length() > MASK_LEFT.length())
                      && (possibleVarName.charAt(MASK_LEFT.length()) == '@'))
              {
                // "$$@" tokens are resolved from the resource bundle before the variable check, so
                // they never reach getVariable.
                sb.append(resParseVar(possibleVarName));
                // Resumes after the closing mask, so the replaced token is not scanned again.
                last = nextFound + MASK_RIGHT.length();
                continue;
              }

              // the possible Varname is a valid Variable ?
              // for each variable there is a parsing-method
              if (vars.contains(possibleVarName))
              {
                sb.append(getVariable(request, possibleVarName));
                last = nextFound + MASK_RIGHT.length();
                continue;
              } else
              {
                // not a valid variable -> keep its first character, continue after it
                sb.append(content.charAt(found));
                last = found + 1;
                // Resumes one character past the mask start, so an overlapping "$$" can still open
                // a variable.
                continue;
              }
            }//if nextFound >= 0
            else
            {
              // no right mask found -> keep its first character, continue after it
              sb.append(content.charAt(found));
              last = found + 1;
              continue;
            }
          } //* while found >= 0 */
          // Copies whatever follows the last processed position.
          sb.append(content.substring(last));
          // Re-encoded as UTF-8 to match the charset=utf-8 content types.
          resource = new ByteArrayInputStream(sb.toString().getBytes("utf-8"));//$NON-NLS-1$
        } finally
        {
          // Closing the reader also closes the underlying resource stream.
          in.close();
        }
      }
      return resource;
    } catch (Exception e)
    {
      GenLog.dumpException(e);
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      // Any failure yields the stack trace text as the page body instead of null, so doGet never
      // sends 404 from here.
      return new ByteArrayInputStream(writer.toString().getBytes());
    }
  }// getResource */


}// class */
