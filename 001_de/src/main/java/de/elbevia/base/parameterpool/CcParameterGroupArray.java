/*
 * Repeats its members once for each numbered block found in the properties. fillVarpool rebuilds
 * the instances on every call. Because getChildren returns them, every later pass over the
 * children (checks, updates, field descriptions, panel) sees the instances, not the members
 * described.
 */
package de.elbevia.base.parameterpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group repeated under numbered keys, "&lt;prefix&gt;&lt;name&gt;.0.&lt;member&gt;",
 * "&lt;prefix&gt;&lt;name&gt;.1.&lt;member&gt;", ... as many times as the properties hold; each
 * instance is a copy of the members described.
 */
public class CcParameterGroupArray extends CcParameterGroup {

    public static final long serialVersionUID = 200206010500001L;

    private transient List<CcBaseElement> instances = new ArrayList<CcBaseElement>();

    @Override
    protected List<CcBaseElement> getChildren() {
        return instances;
    }

    @Override
    public void fillVarpool(String prefix, Map metaDatas) throws Exception {
        instances = new ArrayList<CcBaseElement>();
        String base = childPrefix(prefix);
        // Counting stops at the first number with no key: with keys under srv.0. and srv.2., only
        // instance 0 is made.
        for (int n = 0; hasInstance(base + n + "."); n++) {
            CcParameterGroup instance = new CcParameterGroup();
            instance.addAttribute("name", Integer.toString(n));
            for (Object member : parameters) {
                // Each instance gets its own copies, since a parameter keeps the key it was filled
                // with.
                instance.addElement((CcElement) ((CcBaseElement) member).clone());
            }
            for (Object member : groups) {
                instance.addElement((CcElement) ((CcBaseElement) member).clone());
            }
            instance.setVarpool(getVarpool());
            instance.setProperties(getProperties(), prefix);
            instances.add(instance);
        }
        // With prefix "" and name "srv" the instances run under "srv.", and instance 1 adds "1.",
        // so its port parameter gets the key "srv.1.port".
        super.fillVarpool(prefix, metaDatas);
    }

    private boolean hasInstance(String instancePrefix) {
        for (String key : getProperties().stringPropertyNames()) {
            if (key.startsWith(instancePrefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String dump() {
        return "[array] " + super.dump();
    }
}
