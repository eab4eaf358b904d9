/*
 * Holds one parameter of the description and carries its value between the properties and the
 * varpool under the key prefix plus name. fillVarpool must run first: it fixes the key that
 * createInputFieldDesc, createFieldDescs and getKey use. updateProperties and checkGuiValues
 * instead build the key again from the prefix they are given.
 */
package de.elbevia.base.parameterpool;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

import net.brarara.guicontrols.EsComponentFactory;

/**
 * One property of the described file. Attributes: name (the last part of the key), default,
 * type (string, int, boolean or password), trim (false keeps blanks), label, description; an
 * optional Enumeration lists the allowed values.
 */
public class CcParameter extends CcBaseElement implements CcElement {

    public static final long serialVersionUID = 200206010500001L;

    private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.base.parameterpool.Res");

    private String name;
    private String defaultValue = "";
    private String type = "string";
    private boolean trim = true;
    private String label;
    private String description = "";
    private CcEnumerationElem enumeration;
    /** The property key, known once fillVarpool ran. */
    private String key;

    @Override
    public void addElement(CcElement child) {
        if (child instanceof CcEnumerationElem) {
            enumeration = (CcEnumerationElem) child;
        }
    }

    @Override
    public void addAttribute(String attrName, String value) {
        switch (attrName) {
            case "name":
                name = value;
                break;
            case "default":
                defaultValue = value;
                break;
            case "type":
                type = value;
                break;
            case "trim":
                // Any value other than false, in any case, keeps trimming on, so trim="no" still
                // trims.
                trim = !"false".equalsIgnoreCase(value);
                break;
            case "label":
                label = value;
                break;
            case "description":
                description = value;
                break;
            default:
        }
    }

    public boolean shouldTrimValue() {
        return trim;
    }

    public String getName() {
        return name;
    }

    public CcEnumerationElem getEnumeration() {
        return enumeration;
    }

    /**
     * The value of the property, or the default; trimmed unless the parameter says not to.
     */
    @Override
    public void fillVarpool(String prefix, Map metaDatas) {
        // With prefix "mail." and name "host" the key is "mail.host".
        key = prefix + name;
        // A missing property takes the default, which is the empty string unless a default
        // attribute was given.
        String value = getProperties().getProperty(key, defaultValue);
        getVarpool().put(key, trim ? value.trim() : value);
        ((Map) metaDatas.get(KEY_NAMES)).put(key, label != null ? label : name);
        // Names and descriptions go into the maps held under KEY_NAMES and KEY_DESCS; the name map
        // gets the label, or the name when there is no label.
        createFieldDescs((Map) metaDatas.get(KEY_DESCS));
    }

    @Override
    public void updateProperties(String prefix, ArrayList guiResultList) {
        String key = prefix + name;
        String value = getVarpool().get(key);
        // A key with no value in the varpool is reported in the result list and leaves its
        // property unchanged.
        if (value == null) {
            guiResultList.add(MessageFormat.format(res.getString("VARPOOL_VALUE_ERROR_2"), key, "null"));
        } else {
            getProperties().setProperty(key, value);
        }
    }

    /**
     * Reports a value that the enumeration or the type rejects.
     */
    @Override
    public void checkGuiValues(String prefix, ArrayList guiResultList) {
        String key = prefix + name;
        String value = getVarpool().get(key);
        String error = null;
        // The checks exclude each other: with an enumeration the type is not checked, so an int
        // parameter with allowed values is judged only against its list.
        if (value != null && enumeration != null && !enumeration.getValues().contains(value)) {
            error = enumeration.getValues().toString();
        } else if (value != null && type.equals("int")) {
            try {
                // Blanks around the number are allowed: " 42 " passes, while "4x" adds the
                // exception message as the reason.
                Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                error = e.getMessage();
            }
        } else if (value != null && type.equals("boolean") && !value.equals("true") && !value.equals("false")) {
            // Reached only for booleans other than exactly true or false, so "TRUE" is rejected.
            error = "true/false";
        }
        if (error != null) {
            guiResultList.add(MessageFormat.format(res.getString("PROPERTY_VALUE_ERROR_3"), key, value, error));
        }
    }

    @Override
    public void createInputFieldDesc(CcParameterResFields resFields) {
        // Password parameters get a password field, all other types a text field; the description
        // becomes the tool tip.
        resFields.put(key, new CcParameterResFields.Field(label != null ? label : name, description,
                new EsComponentFactory(type.equals("password") ? EsComponentFactory.PASSWORD : EsComponentFactory.TEXT)));
    }

    @Override
    public void createFieldDescs(Map descs) {
        descs.put(key, description);
    }

    public String getKey() {
        return key;
    }

    /**
     * One indented line per parameter, printed under its group's line by CcParameterGroup.dump.
     */
    public String dump() {
        return "  Parameter " + name + " default=" + defaultValue + " type=" + type + (trim ? "" : " notrim")
                + (enumeration != null ? " values=" + enumeration.getValues() : "") + "\n";
    }
}
