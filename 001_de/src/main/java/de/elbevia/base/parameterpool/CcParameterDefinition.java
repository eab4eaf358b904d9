/*
 * Root node of the parameter tree that CcParamDescHandler builds. From its attributes it records
 * where the property file is found and how it is accessed, along with the encoding and the
 * creation and template flags. It owns the metadata maps used while filling the varpool. Its
 * fillVarpool passes those maps down through the inherited group logic and then evaluates the GUI.
 * Its updateProperties writes the GUI results back and then checks them.
 */
package de.elbevia.base.parameterpool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.brarara.util.GenLog;

public class CcParameterDefinition extends CcParameterGroup  implements CcElement, Serializable
  {
    /**
     * Attribute names are matched exactly, including case.
     */
    private static final String ATTR_FILENAME = new String("filename");
    private static final String ATTR_REMOTE_PATH = new String("remotepath");
    private static final String ATTR_LOCAL_PATH  = new String("localpath");
    private static final String ATTR_USER_ID     = new String("userid");
    private static final String ATTR_PASSWORT    = new String("passwort");
    private static final String ATTR_PROPERTY_ENC = new String("property-encoding");
    private static final String ATTR_CREATE_FILE   = new String("create-if-not-exists");
    private static final String ATTR_ENABLE_TEMPLATES = new String("enable-templates");



    public static final long serialVersionUID        = 200206010500001L;

    private String              propertyFileName     = null;
    private String              remotePath           = null;
    private String              localPath            = null;
    private String              userID               = null;
    private String              passwort             = null;
    private String              propertyEncoding     = null;
    private String              createIfNotExists    = null;
    /**
     * Starts true. The handler sets it to false as soon as a parameter does not want its value
     * trimmed, and never sets it back.
     */
    private boolean             trimValueActive      = true; 
    private boolean             enableTemplates      = false;
    
    /**
     * The three inner maps are created in the constructor and are never replaced. The map getters
     * therefore always return the same maps that fillVarpool received.
     */
    private final Map           metaDatas            = new HashMap(); 

    
    
    public CcParameterDefinition()
      {
        this.setType(1);
        // These maps go to every element of the tree through fillVarpool.
        metaDatas.put(KEY_TEMPLATE_IDS,new HashMap());
        metaDatas.put(KEY_NAMES,new HashMap());
        metaDatas.put(KEY_DESCS,new HashMap());
      }
    

    /**
     * Each name is checked against every known key, not as else-if. Every attribute, known or not,
     * is passed on to CcParameterGroup as well.
     */
    public void addAttribute(String name, String value)
      {
        if (GenLog.isTracelevel(4))
          {
            GenLog.dumpDebugMessage("CcParameterDefinition.add: name="+name+" ; value="+value);
          }
          
        if (name.equals(ATTR_FILENAME))
          {
            setPopertyFileName(value);
          }  

        if (name.equals(ATTR_LOCAL_PATH))
          {
            setLocalPath(value);
          }  

        if (name.equals(ATTR_REMOTE_PATH))
          {
            setRemotePath(value);
          }  

        if (name.equals(ATTR_USER_ID))
          {
            setUserID(value);
          }  
          
        if (name.equals(ATTR_PASSWORT))
          {
            setPasswort(value);
          }  

        if (name.equals(ATTR_PROPERTY_ENC))
          {
            setPropertyEncoding(value);
          }  

        if (name.equals(ATTR_CREATE_FILE))
          {
            setCreateIfNotExists(value);
          }  

        if (name.equals(ATTR_ENABLE_TEMPLATES))
          {
            setEnableTemplates(value);
          }  
        
        super.addAttribute(name,value);
      }

    /**
     * Uses this object's own metadata maps for the whole tree. evaluateGui runs only after the
     * complete tree has been filled.
     */
    public void fillVarpool(String prefix)
      throws Exception
      {
        super.fillVarpool(prefix, metaDatas);
        super.evaluateGui();
      }

    public void updateProperties(String prefix, ArrayList guiResultList)
      throws Exception
      {
        // Properties are written back first, and only then are the GUI values checked.
        super.updateProperties(prefix, guiResultList);
        super.checkGuiValues(prefix, guiResultList);
      }
    
    public void setPropertyEncoding(String value)
      {
        this.propertyEncoding=value;
      }

    public String getPropertyEncoding()
      {
        return this.propertyEncoding;
      }

    public boolean hasPropertyEncoding()
      {
        boolean tmp = false;
        // An empty string still counts as set. Only null means no encoding was given.
        if (propertyEncoding!=null)
          tmp = true;
        return tmp;
      }

    public void setPopertyFileName(String value)
      {
        this.propertyFileName = value;
      }

    public String getPropertyFileName()
      {
        return this.propertyFileName;
      }

    public void setRemotePath(String value)
      {
        this.remotePath = value;
      }

    public String getRemotePath()
      {
        return this.remotePath;
      }

    public void setLocalPath(String value)
      {
        this.localPath = value;
      }

    public String getLocalPath()
      {
        return this.localPath;
      }

    public void setUserID(String value)
      {
        this.userID = value;
      }

    public String getUserID()
      {
        return this.userID;
      }

    public void setPasswort(String value)
      {
        this.passwort = value;
      }

    public String getPasswort()
      {
        return this.passwort;
      }

    public boolean createFileIfNotExists()
      {
        String tmp = getCreateIfNotExists();
        // Exact, case-sensitive match: "true" gives true, while "TRUE" or "yes" give false.
        // enableTemplates, by contrast, ignores case.
        return tmp!=null && tmp.equals("true");
      }  
      
    public String getCreateIfNotExists()
      {
        return this.createIfNotExists;
      }

    public void setCreateIfNotExists(String value)
      {
        this.createIfNotExists = value;
      }

    public void setTrimValueActive(boolean value)
      {
        this.trimValueActive=value;
      }

    public boolean isTrimValueActive()
      {
        return this.trimValueActive;
      }

    public boolean isEnableTemplates()
      {
        return this.enableTemplates;
      }

    public void setEnableTemplates(String value)
      {
        // Boolean.valueOf ignores case: "TRUE" gives true, null or "yes" give false.
        this.enableTemplates=Boolean.valueOf(value).booleanValue();
      }

    public Map getTemplateIds()
      {
        // Returns the live inner map, so entries added by the elements during fillVarpool appear
        // here.
        return (Map)metaDatas.get(KEY_TEMPLATE_IDS);
      }

    public Map getNames()
      {
        return (Map)metaDatas.get(KEY_NAMES);
      }

    public Map getDescriptions()
      {
        return (Map)metaDatas.get(KEY_DESCS);
      }

    /**
     * Lists the access settings with the password masked, then each top-level group's own dump.
     * Encoding and the flags are not included.
     */
    public String dump()
      {
        StringBuffer sb = new StringBuffer();
        sb.append("CcParameterDefinition:\n");

        sb.append("Filename=");
        sb.append(propertyFileName);
        sb.append('\n');

        sb.append("RemotePath=");
        sb.append(remotePath);
        sb.append('\n');

        sb.append("LocalPath=");
        sb.append(localPath);
        sb.append('\n');

        sb.append("UserID=");
        sb.append(userID);
        sb.append('\n');

        sb.append("Passwort=");
        sb.append((passwort!=null)?"****":null);  // Passwort nicht im Klartext ausgeben
        sb.append('\n');

        for (int i=0; i<groups.size(); i++)
          {
            CcParameterGroup grp = (CcParameterGroup)groups.get(i);
            sb.append(grp.dump());
          }
        return sb.toString();
      }
  }
