package de.elbevia.base.parameterpool;

/**
 * A node of a parameter description, as CcParamDescHandler builds the tree.
 */
public interface CcElement {

    void addElement(CcElement child);

    /**
     * An XML attribute, or the text of an unknown child element.
     */
    void addAttribute(String name, String value);
}
