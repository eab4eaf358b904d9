/*
 * Forms the inner nodes of the parameter tree and passes each operation on to its children with a
 * longer key prefix. fillVarpool reads the values; checkGuiValues and updateProperties check them
 * and write them back, and a definition group with a file then saves it. evaluateGui must follow
 * fillVarpool, since the field descriptions it builds use the keys set there, and runEditDialog
 * needs those descriptions in turn. The edit dialog shows all parameters of the subtree on one
 * panel and edits a copy of the varpool, which is copied back only when the user saves.
 */
package de.elbevia.base.parameterpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import net.brarara.guicontrols.EsPanel;

/**
 * A group of parameters and subgroups. Attributes: name (a part of the keys of its members:
 * "&lt;prefix&gt;&lt;name&gt;.&lt;member&gt;"), description; array="true" makes it a
 * CcParameterGroupArray.
 */
public class CcParameterGroup extends CcBaseGroup implements CcElement {

    public static final long serialVersionUID = 200206010500001L;

    public static final String ATTR_ARRAY = "array";

    /** Type of a plain group; 1 is the parameter definition, the root. */
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_DEFINITION = 1;

    private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.base.parameterpool.Res");

    private int type = TYPE_GROUP;
    private String name;
    private String description;
    /**
     * Built by evaluateGui and not serialized, so it is null until evaluateGui has run on this
     * object.
     */
    private transient CcParameterResFields resFields;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public void addElement(CcElement child) {
        // Subgroups, arrays included, go to the group list and parameters to the parameter list;
        // children of any other kind are dropped.
        if (child instanceof CcBaseGroup) {
            groups.add(child);
        } else if (child instanceof CcParameter) {
            parameters.add(child);
        }
    }

    @Override
    public void addAttribute(String attrName, String value) {
        if (attrName.equals("name")) {
            name = value;
        } else if (attrName.equals("description")) {
            description = value;
        }
    }

    /**
     * The members whose values the group holds: its parameters, then its subgroups.
     */
    protected List<CcBaseElement> getChildren() {
        // Parameters come first, so on the panel and in the checks a group's own parameters
        // precede those of its subgroups.
        List<CcBaseElement> children = new ArrayList<CcBaseElement>(parameters);
        children.addAll(groups);
        return children;
    }

    protected String childPrefix(String prefix) {
        // An unnamed group adds nothing to the keys; with prefix "app." and name "db", members get
        // "app.db.".
        return name == null ? prefix : prefix + name + ".";
    }

    @Override
    public void fillVarpool(String prefix, Map metaDatas) throws Exception {
        for (CcBaseElement child : getChildren()) {
            child.fillVarpool(childPrefix(prefix), metaDatas);
        }
    }

    /**
     * Describes the input field of each parameter; runs once the varpool is filled.
     */
    public void evaluateGui() {
        resFields = new CcParameterResFields();
        createInputFieldDesc(resFields);
    }

    /**
     * Writes the varpool into the properties; the definition then saves them into their file.
     */
    @Override
    public void updateProperties(String prefix, ArrayList guiResultList) throws Exception {
        for (CcBaseElement child : getChildren()) {
            child.updateProperties(childPrefix(prefix), guiResultList);
        }
        // Saving comes after all children have written their values, and only at the root with a
        // file behind its properties.
        if (type == TYPE_DEFINITION && getProperties().getFile() != null) {
            getProperties().save();
        }
    }

    @Override
    public void checkGuiValues(String prefix, ArrayList guiResultList) throws Exception {
        for (CcBaseElement child : getChildren()) {
            child.checkGuiValues(childPrefix(prefix), guiResultList);
        }
    }

    @Override
    public void createInputFieldDesc(CcParameterResFields fields) {
        for (CcBaseElement child : getChildren()) {
            child.createInputFieldDesc(fields);
        }
    }

    @Override
    public void createFieldDescs(Map descs) {
        for (CcBaseElement child : getChildren()) {
            child.createFieldDescs(descs);
        }
    }

    /**
     * Shows the values in a dialog; Speichern takes the edited values into the varpool.
     *
     * @return true when they were saved
     */
    @Override
    public boolean runEditDialog() throws Exception {
        // The panel edits a copy of the varpool, so cancelling leaves the real varpool untouched;
        // resFields must already have come from evaluateGui.
        EsPanel panel = getPanel(new CcParameterVarpool(getVarpool()), getVarpool(), resFields);
        String save = res.getString("Speichern");
        int choice = JOptionPane.showOptionDialog(null, new JScrollPane(panel), description != null ? description : name,
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                new Object[] { save, UIManager.getString("OptionPane.cancelButtonText") }, save);
        // Option 0 is the save button; cancelling or closing the dialog returns false.
        if (choice != 0) {
            return false;
        }
        // Only here does the real varpool change.
        for (String key : panel.getFields().keySet()) {
            getVarpool().put(key, panel.getValue(key));
        }
        return true;
    }

    /**
     * A panel with one labelled field per parameter, a choice for enumerations, showing the
     * values of guiVarpool (of sourceVarpool where guiVarpool has none).
     */
    @Override
    public EsPanel getPanel(CcParameterVarpool guiVarpool, CcParameterVarpool sourceVarpool, CcParameterResFields fields) throws Exception {
        EsPanel panel = new EsPanel();
        addFields(panel, guiVarpool, sourceVarpool, fields);
        return panel;
    }

    private void addFields(EsPanel panel, CcParameterVarpool guiVarpool, CcParameterVarpool sourceVarpool, CcParameterResFields fields) {
        for (CcBaseElement child : getChildren()) {
            // Subgroups add their fields to the same panel, so the whole subtree is shown flat.
            if (child instanceof CcParameterGroup) {
                ((CcParameterGroup) child).addFields(panel, guiVarpool, sourceVarpool, fields);
                continue;
            }
            // Any child that is not a group is a parameter, as addElement keeps no other kind.
            CcParameter p = (CcParameter) child;
            // The edited value wins; a key with no value in guiVarpool shows the source value.
            String value = guiVarpool.get(p.getKey()) != null ? guiVarpool.get(p.getKey()) : sourceVarpool.get(p.getKey());
            JComponent component;
            if (p.getEnumeration() != null) {
                // Enumerations get a choice of their values; all other parameters get the
                // component made by the factory from createInputFieldDesc, so passwords get a
                // password field.
                JComboBox<String> choice = new JComboBox<String>(p.getEnumeration().getValues().toArray(new String[0]));
                choice.setSelectedItem(value);
                component = choice;
            } else {
                JTextComponent text = fields.get(p.getKey()).factory.createComponent();
                text.setText(value);
                component = text;
            }
            panel.addField(p.getKey(), fields.get(p.getKey()).label, fields.get(p.getKey()).toolTip, component);
        }
    }

    public String dump() {
        StringBuilder sb = new StringBuilder("ParameterGroup " + name + (description != null ? " (" + description + ")" : "") + "\n");
        // Parameters first, then subgroups, each subgroup dumping its own subtree.
        for (Object p : parameters) {
            sb.append(((CcParameter) p).dump());
        }
        for (Object g : groups) {
            sb.append(((CcParameterGroup) g).dump());
        }
        return sb.toString();
    }
}
