package de.elbevia.base.parameterpool;

import java.util.LinkedHashMap;
import java.util.Map;

import net.brarara.guicontrols.EsComponentFactory;

/**
 * Label, tool tip and component factory of each input field, by property key.
 */
public class CcParameterResFields {

    /**
     * The description of one field.
     */
    public static class Field {
        public final String label;
        public final String toolTip;
        public final EsComponentFactory factory;

        public Field(String label, String toolTip, EsComponentFactory factory) {
            this.label = label;
            this.toolTip = toolTip;
            this.factory = factory;
        }
    }

    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Field get(String key) {
        return fields.get(key);
    }
}
