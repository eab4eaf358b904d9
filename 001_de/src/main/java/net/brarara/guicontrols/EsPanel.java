package net.brarara.guicontrols;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A panel of labelled input fields, one row a field, known by key.
 */
public class EsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Map<String, JComponent> fields = new LinkedHashMap<String, JComponent>();

    public EsPanel() {
        super(new GridBagLayout());
    }

    /**
     * @param field a text component or a combo box
     */
    public void addField(String key, String label, String toolTip, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = fields.size();
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        JLabel l = new JLabel(label);
        l.setToolTipText(toolTip);
        field.setToolTipText(toolTip);
        add(l, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
        fields.put(key, field);
    }

    public Map<String, JComponent> getFields() {
        return fields;
    }

    /**
     * @return the text or the selected item of the field
     */
    public String getValue(String key) {
        JComponent field = fields.get(key);
        if (field instanceof JComboBox) {
            Object selected = ((JComboBox<?>) field).getSelectedItem();
            return selected == null ? null : selected.toString();
        }
        return ((JTextComponent) field).getText();
    }
}
