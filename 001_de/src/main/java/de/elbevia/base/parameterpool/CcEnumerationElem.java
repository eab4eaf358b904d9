package de.elbevia.base.parameterpool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The allowed values of a parameter.
 */
public class CcEnumerationElem implements CcElement, Serializable {

    private static final long serialVersionUID = 1L;

    /** The items are added before their attributes arrive, so their values are read later. */
    private final List<CcEnumItem> items = new ArrayList<CcEnumItem>();

    @Override
    public void addElement(CcElement child) {
        if (child instanceof CcEnumItem) {
            items.add((CcEnumItem) child);
        }
    }

    @Override
    public void addAttribute(String name, String value) {
    }

    public List<String> getValues() {
        List<String> values = new ArrayList<String>();
        for (CcEnumItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }
}
