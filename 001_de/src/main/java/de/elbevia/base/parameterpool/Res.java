package de.elbevia.base.parameterpool;

import de.elbevia.base.CcResourceBundle;

/**
 * English texts of the parameter pool, for the keys the code uses; Res_de has them all in German.
 */
public class Res extends CcResourceBundle {

    static final Object[][] contents = {
        {"PROPERTY_VALUE_ERROR_3", "(CPP0001)\nInvalid property value.\nName: <{0}>\nValue: <{1}>\nError: <{2}>"},
        {"VARPOOL_VALUE_ERROR_2", "(CPP0002)\nA property value could not be set.\nName: <{0}>\nError: <{1}>"},
        {"Speichern", "Save"},
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
