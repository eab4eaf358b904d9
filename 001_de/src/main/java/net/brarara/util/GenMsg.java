package net.brarara.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Messages by key from the bundle net.brarara.util.ResMsg; the suffix _N of a key is the number
 * of its arguments.
 */
public class GenMsg {

    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    private static final GenMsg defaultInstance = new GenMsg();

    private final ResourceBundle res = ResourceBundle.getBundle("net.brarara.util.ResMsg");

    public static GenMsg getDefaultInstance() {
        return defaultInstance;
    }

    public String getText(String msgKey, Object... args) {
        return MessageFormat.format(res.getString(msgKey), args);
    }

    /**
     * Writes the message to the log, and shows it in a dialog when a GUI is up.
     */
    public void show(int type, String msgKey, Object... args) {
        String text = getText(msgKey, args);
        if (type == ERROR) {
            GenLog.dumpErrorMessage(text);
        } else if (type == WARNING) {
            GenLog.dumpWarningMessage(text);
        } else {
            GenLog.dumpInfoMessage(text);
        }
        if (GuiUtil.genImageIsEnabled()) {
            JOptionPane.showMessageDialog(null, text, msgKey, type == ERROR ? JOptionPane.ERROR_MESSAGE
                    : type == WARNING ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * @return an exception with the message text, to be thrown by the caller
     */
    public Exception createException(int type, String msgKey, Object... args) {
        return new Exception(getText(msgKey, args));
    }
}
