package net.brarara.guicontrols;

import java.io.Serializable;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Makes the input component of a field: 0 a text field, 1 a password field.
 */
public class EsComponentFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TEXT = 0;
    public static final int PASSWORD = 1;

    private final int type;

    public EsComponentFactory(int type) {
        this.type = type;
    }

    public JTextField createComponent() {
        return type == PASSWORD ? new JPasswordField(20) : new JTextField(20);
    }
}
