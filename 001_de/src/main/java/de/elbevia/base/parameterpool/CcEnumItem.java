/*
 * One allowed value of an enumeration, taken from its value attribute; other attributes and any
 * children are ignored.
 */
package de.elbevia.base.parameterpool;

import java.io.Serializable;

/**
 * An allowed value of an enumeration (attribute value).
 */
public class CcEnumItem implements CcElement, Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    @Override
    public void addElement(CcElement child) {
    }

    @Override
    public void addAttribute(String name, String value) {
        if (name.equals("value")) {
            this.value = value;
        }
    }

    public String getValue() {
        return value;
    }
}
