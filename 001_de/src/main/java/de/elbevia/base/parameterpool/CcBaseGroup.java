/*
 * Group node holding child groups and child parameters. setVarpool and setProperties apply the
 * value to the group and then recurse into every child, so one call on the root reaches the whole
 * subtree. clone deep-copies both child lists, cloning each child in turn, so a copied tree can be
 * changed without touching the source. The lists are raw, and every method casts their entries.
 */
package de.elbevia.base.parameterpool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brarara.guicontrols.EsPanel;
import net.brarara.util.GenParameterProperties;

public abstract class CcBaseGroup  extends CcBaseElement  implements Serializable, Cloneable
  {
    public static final long serialVersionUID        = 200206010500001L;

    /**
     * Each entry must be a CcParameterGroup, since clone casts to that type while setVarpool and
     * setProperties cast to CcBaseGroup.
     */
    protected ArrayList groups     = new ArrayList();         // CcElements persistent
    /**
     * Each entry must be a CcParameter, since clone casts to it.
     */
    protected ArrayList parameters = new ArrayList();     // CcElements persistent
    

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone()
        throws CloneNotSupportedException
      {
        // super.clone leaves obj sharing the original lists, so both lists are replaced with new
        // ones below.
        CcBaseGroup obj = (CcBaseGroup)super.clone();

        obj.groups = new ArrayList(groups.size());
        Iterator iterator = groups.iterator();
        while (iterator.hasNext())
          {
            CcParameterGroup grp = (CcParameterGroup)iterator.next();
            // The child's own clone recurses in turn, so nested groups are copied at every depth.
            obj.groups.add(grp.clone());
          }

        obj.parameters = new ArrayList(parameters.size());
        iterator = parameters.iterator();
        while (iterator.hasNext())
          {
            CcParameter param = (CcParameter)iterator.next();
            obj.parameters.add(param.clone());
          }

        return obj;
      }
    
    public abstract boolean runEditDialog()
        throws Exception;
    
    public abstract EsPanel getPanel(CcParameterVarpool guiVarpool, CcParameterVarpool sourceVarpool, CcParameterResFields resFields)
        throws Exception;

    public void setVarpool(CcParameterVarpool parameterVarpool)
      {
        super.setVarpool(parameterVarpool);
        
        // Parameters first, then subgroups. Each subgroup repeats this, so every node in the
        // subtree receives the same varpool.
        for (int i=0; i<parameters.size(); i++)
          {
            CcBaseElement baseElem = (CcBaseElement)parameters.get(i);
            baseElem.setVarpool(parameterVarpool);
          }
        
        for (int i=0; i<groups.size(); i++)
          {
            CcBaseGroup baseGroup = (CcBaseGroup)groups.get(i);
            baseGroup.setVarpool(parameterVarpool);
          }
      }

    public void setProperties(GenParameterProperties parameterProperties, String prefix)
      {
        // The same properties and prefix go unchanged to every descendant.
        super.setProperties(parameterProperties,prefix);

        for (int i=0; i<parameters.size(); i++)
          {
            CcBaseElement baseElem = (CcBaseElement)parameters.get(i);
            baseElem.setProperties(parameterProperties,prefix);
          }
        
        for (int i=0; i<groups.size(); i++)
          {
            CcBaseGroup baseGroup = (CcBaseGroup)groups.get(i);
            baseGroup.setProperties(parameterProperties,prefix);
          }
      }

    public List getGroups()
      {
        // Returns the live list, so changes made through it change this group.
        return groups;
      }

    public List getParameters()
      {
        return parameters;
      }
  }
