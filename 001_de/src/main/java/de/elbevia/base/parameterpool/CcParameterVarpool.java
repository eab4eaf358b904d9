/*
 * Parameter values by full property key, kept in insertion order.
 */
package de.elbevia.base.parameterpool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of the parameters, by property key.
 */
public class CcParameterVarpool {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public CcParameterVarpool() {
    }

    /**
     * Copies the entries, so puts into the copy leave the source pool unchanged.
     */
    public CcParameterVarpool(CcParameterVarpool source) {
        values.putAll(source.values);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * The live map, not a copy.
     */
    public Map<String, String> getValues() {
        return values;
    }
}
