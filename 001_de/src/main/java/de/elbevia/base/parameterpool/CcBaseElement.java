/*
 * Abstract base for the nodes of a parameter tree. Each node holds a varpool and a
 * GenParameterProperties object, and subclasses implement the steps: filling the varpool from
 * metadata maps, building field descriptions, checking GUI results and writing them back into
 * properties. The varpool is transient, so after deserialization it stays null until setVarpool is
 * called again. clone is shallow, so a copy shares both references with its source.
 */
package de.elbevia.base.parameterpool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import net.brarara.util.GenParameterProperties;

public abstract class CcBaseElement  implements Serializable, Cloneable
  {
    public static final long serialVersionUID        = 200206010500001L;

    /**
     * Keys of the metadata map that CcParameterDefinition builds and passes to fillVarpool.
     */
    protected static final String KEY_TEMPLATE_IDS = "TEMPLATE_IDS";
    protected static final String KEY_NAMES        = "NAMES";
    protected static final String KEY_DESCS        = "DESCS";

    private transient CcParameterVarpool parameterVarpool = null;
    private GenParameterProperties       parameterProperties = null;

    
    /**
     * @see java.lang.Object#clone()
     */
    public Object clone()
        throws CloneNotSupportedException    
      {
        // Object.clone copies field by field, so the varpool and properties are shared with the
        // original.
        return super.clone();
      }
    
    public void setVarpool(CcParameterVarpool parameterVarpool)
      {
        this.parameterVarpool=parameterVarpool;
      }
    
    public abstract void fillVarpool(String prefix, Map metaDatas)
        throws Exception;
    
    public CcParameterVarpool getVarpool()
      {
        return parameterVarpool;
      }
    
    public void setProperties(GenParameterProperties properties, String prefix)
      {
        // prefix is not used here. CcBaseGroup passes it on to its children.
        this.parameterProperties=properties;
      }
    
    public abstract void updateProperties(String prefix, ArrayList guiResultList)
        throws Exception;
    
    public GenParameterProperties getProperties()
      {
        return parameterProperties;
      }

    public abstract void createInputFieldDesc(CcParameterResFields resFields);
    public abstract void createFieldDescs(Map descs);
    
    public abstract void checkGuiValues(String prefix, ArrayList guiResultList)
        throws Exception;
  }
