/*
 * Reads an XML parameter description through a SAX parser into a tree of CcElement nodes rooted at
 * a CcParameterDefinition. Each call to getRootElement uses a new handler, so parse state never
 * carries over between calls. startElement creates a node for each structural element name, adds
 * it to the current node and pushes that parent; endElement pops the parent back. Any other
 * element is taken as a named value: characters collects its text, and its end stores that text as
 * an attribute of the current node. Files ending in .dtd are loaded from a given directory.
 */
package de.elbevia.base.parameterpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import net.brarara.util.GenLog;
import net.brarara.util.GenSaxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX-Handler, der eine Parameterbeschreibung (XML) in eine
 * CcParameterDefinition einliest.
 */
public class CcParamDescHandler extends GenSaxHandler

  {
    /**
     * Compared with the local name of each start and end tag.
     */
    private static final String PARAMETER_DEF            = new String("ParameterDefinition");
    private static final String PARAMETER_GROUP          = new String("ParameterGroup");
    private static final String PARAMETER                = new String("Parameter");
    private static final String ENUMERATION              = new String("Enumeration");
    private static final String ENUM_ITEM                = new String("Item");

    /**
     * Set whenever a ParameterDefinition element starts, and returned when parsing ends.
     */
    private CcParameterDefinition rootElement            = null;
    /**
     * The node that currently receives attributes, value elements and children.
     */
    private CcElement             aktElement             = null;
    /**
     * Name and text of a value element in progress. Both are null while no value element is open.
     */
    private String                aktElemName            = null;
    private StringBuffer          aktChars               = null;

    /**
     * Parents of the structural elements that are open, innermost on top.
     */
    private Stack                 elements               = new Stack();

    /**
     * Instances are created only by getRootElement, one for each parse.
     */
    private CcParamDescHandler()
      {
      }
    

    public static final CcParameterDefinition  getRootElement(File xmlFile,InputStream xml)
        throws Exception
      {
        CcParameterDefinition tmp = null;
        // The absolute path of xmlFile is used as the directory that DTD files are taken from;
        // main passes the parent directory of the XML file.
        EntityResolver dtdResolver = new DtdResolver(xmlFile.getAbsolutePath());
        tmp = getRootElement(dtdResolver,xml);
        return tmp;
      }
    

    public static final CcParameterDefinition  getRootElement(EntityResolver dtdResolver, InputStream xml)
        throws Exception
      {
        String parserClass = "org.apache.xerces.parsers.SAXParser";
        // The parser class is named explicitly. createXMLReader throws if that class cannot be
        // loaded.
        XMLReader parser   = XMLReaderFactory.createXMLReader(parserClass);
        // keine externen allgemeinen Entities aufloesen
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);

        CcParamDescHandler tmpHandler = new CcParamDescHandler();
        parser.setContentHandler(tmpHandler);
        parser.setErrorHandler(tmpHandler);

        // DTD references still go through this resolver even with external general entities turned
        // off.
        parser.setEntityResolver(dtdResolver);
        
        InputStreamReader in = null;
        try
          {
            in = new InputStreamReader(xml,"UTF-8");
            parser.parse(new InputSource(in));
          }
        finally
          {
            if (in != null)
              {
                // Closing the reader also closes the caller's stream.
                in.close();
                in=null;
              }
          }
        // null if the document contained no ParameterDefinition element.
        return tmpHandler.rootElement;
      }
    

    public void startElement(String namespaceURI, String localName, String rawName, Attributes attributes)
           throws SAXException
      {
        aktElemName = null;
        boolean elementFound = false;
        CcElement parentElement = null;
        
        if (localName.equals(PARAMETER_DEF))
          {
            elementFound = true;
            // At the document root aktElement is still null, so nothing is pushed for the root and
            // the tree hangs below it.
            parentElement = aktElement;
            
            aktElement   = new CcParameterDefinition();
            rootElement  = (CcParameterDefinition)aktElement;
          }
        else if (localName.equals(PARAMETER_GROUP))
          {
            elementFound = true;
            parentElement = aktElement;
            
            String arrayValue = attributes.getValue(CcParameterGroup.ATTR_ARRAY);
            // Examples: array="TRUE" gives a CcParameterGroupArray; a missing attribute or "yes"
            // gives a plain CcParameterGroup.
            if (arrayValue!=null && arrayValue.equalsIgnoreCase("true"))
              {
                aktElement = new CcParameterGroupArray();
              }  
            else
              {
                aktElement = new CcParameterGroup();
              }  
          }
        else if (localName.equals(PARAMETER))
          {
            elementFound = true;
            parentElement = aktElement;
            
            aktElement   = new CcParameter();
          }
        else if (localName.equals(ENUMERATION))
          {
            elementFound = true;
            parentElement = aktElement;
            
            aktElement   = new CcEnumerationElem();
          }
        else if (localName.equals(ENUM_ITEM))
          {
            elementFound = true;
            parentElement = aktElement;
            
            aktElement   = new CcEnumItem();
          }
        else
          {
            // Not a node: only its name is kept, and its text is gathered until it ends.
            aktElemName = localName;
            aktChars    = new StringBuffer();
          }

        
        if (parentElement!=null)
          {
            // The new node is attached before its own attributes are read. endElement pops the
            // pushed parent back to restore the current node.
            parentElement.addElement(aktElement);
            elements.push(parentElement);
          }  
        
        if (elementFound)
          {
            // Every XML attribute is copied into the new node under its local name.
            for (int i=0; i<attributes.getLength(); i++)
              {
                String attrName = attributes.getLocalName(i);
                String attrVal  = attributes.getValue(i);
                aktElement.addAttribute(attrName,attrVal);
              }
            if (aktElement instanceof CcParameter)
              {
                // One parameter that turns trimming off is enough to switch trimming off for the
                // whole definition. This needs the root to have started first, otherwise only a
                // warning is logged.
                if (!((CcParameter)aktElement).shouldTrimValue())
                  {
                    if (rootElement!=null)
                      rootElement.setTrimValueActive(false);
                    else
                      GenLog.dumpWarningMessage("CcParamDescHandler.startElement: rootElement == null");
                  }  
              }
          }  
      }

    public void endElement(String namespaceURI, String localName, String qName)
           throws SAXException
      {
        if (aktElement!=null && aktElemName!=null && aktChars!=null)
          {
            // A value element ended: a child <X>abc</X> becomes addAttribute("X", "abc") on the
            // current node.
            aktElement.addAttribute(aktElemName,aktChars.toString());
          }  
        aktChars    = null;
        aktElemName = null;
        
        if (localName.equals(ENUMERATION)
            || localName.equals(ENUM_ITEM)
            || localName.equals(PARAMETER)
            || localName.equals(PARAMETER_GROUP)
            || localName.equals(PARAMETER_DEF))
          {
            // When a structural element ends, the parent becomes current again. At the end of the
            // root the stack is empty, so the current node becomes null.
            if (!elements.empty())
              aktElement = (CcElement)elements.pop();
            else
              aktElement = null;  
          }  

      }

    public void characters(char[] ch, int start, int length)
           throws SAXException
      {
        if (aktChars!=null)
          {
            // The parser may deliver one text in several chunks, so they are appended.
            aktChars.append(ch,start,length);  
          }  
      }

    
    /**
     * Manual test: parses a file at a fixed path and logs the dump of the result.
     */
    public static void main(String[] args)
      {
        File      paramFile  = null;
        FileInputStream  fis = null;
        try
          {
            paramFile  = new File("Q:/Quellcodes/Java/Base/ParameterPool/data/RsbParameter.xml");

            File xmlFile = paramFile.getParentFile();
            fis        = new FileInputStream(paramFile);
            GenLog.dumpMessage(CcParamDescHandler.getRootElement(xmlFile,fis).dump());
          }
        catch(Exception e)
          {
            GenLog.dumpException(e);
          }
      }
      
      
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //  interne Klasse
    /////////////////////////////////////////////////////////////////////////////////////////////////  
    private static final class DtdResolver implements EntityResolver
      {
        /**
         * Directory in which DTD files are looked up.
         */
        private String path;

        public DtdResolver(String path)
          {
            this.path = path;
          }
          
        public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException
          {
            if (GenLog.isTracelevel(4))
              {
                GenLog.dumpDebugMessage("DtDResolver: Public="+publicId+"   System="+systemId);
              }  
            InputSource tmp = null;
            // Only system IDs ending in .dtd are redirected. Returning null lets the parser open
            // any other system ID itself.
            if (systemId.toLowerCase().endsWith(".dtd"))
              {
                File dtdFile = new File(systemId);
                if (GenLog.isTracelevel(4))
                  {
                    GenLog.dumpDebugMessage("DtDResolver: File="+dtdFile.getName());
                  }  
                // Only the file name of the system ID is kept, so "a/b.dtd" and "b.dtd" both load
                // path/b.dtd. If that file is missing, FileNotFoundException ends the parse.
                FileInputStream dtdFis = new FileInputStream(path+File.separator+dtdFile.getName());
                tmp = new InputSource(dtdFis);
              }
              
            return tmp;
          }
      }
  }
