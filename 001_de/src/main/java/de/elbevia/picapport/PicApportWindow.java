/*
 * Builds the optional Swing console. open creates the frame on the event thread. It wires the
 * frame up as the command queue's status display and tray handler and as a GenLog listener. Each
 * of these callbacks is called from other threads and moves to the event thread with invokeLater.
 * User actions never act directly: they become command lines for PicApportCmdQueue (the typed
 * command, exit, addroot). A daemon timer refreshes the photo count from the database every three
 * seconds. Closing the window only hides or iconifies it, so the process ends only through the
 * exit command.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.Version;

/**
 * The window of the server: photo count, status messages, the log, a command field, and a tray
 * icon where the system has a tray.
 */
public class PicApportWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * The log area is capped at this many characters; older text is trimmed from the front.
     */
    private static final int MAX_LOG_CHARS = 200000;

    private final JLabel photoCount = new JLabel(" ");
    private final JLabel status = new JLabel(" ");
    private final JTextArea log = new JTextArea(20, 90);
    private final JTextField command = new JTextField();
    private final boolean hideInTray;
    /**
     * Null when the system has no tray or adding the icon failed; hideWindow then iconifies
     * instead.
     */
    private TrayIcon trayIcon;

    /**
     * Opens the window on the event thread and connects it to the command queue and the log.
     */
    static void open(PicApportProperties props) throws Exception {
        // invokeAndWait makes open block until the window is built and shown on the event thread.
        // A failure inside surfaces as an InvocationTargetException, which open passes on.
        SwingUtilities.invokeAndWait(() -> {
            PicApportWindow window = new PicApportWindow(props.isGuiHideInTray());
            PicApportCmdQueue.setStatusDisplay(msg -> SwingUtilities.invokeLater(() -> window.status.setText(msg)));
            // The method reference is chosen per call from the command name, then run on the event
            // thread.
            PicApportCmdQueue.setTrayHandler(cmd -> SwingUtilities.invokeLater(cmd.equals("hideintotray") ? window::hideWindow : window::restoreWindow));
            GenLog.addListener(line -> SwingUtilities.invokeLater(() -> window.appendLog(line)));
            window.setVisible(true);
        });
    }

    private PicApportWindow(boolean hideInTray) {
        super(res.getString("GUI-Title"));
        this.hideInTray = hideInTray;
        setIconImage(GenImage.iconFactory(res.getString("ActionAbout.Icon")).getImage());

        // One action serves both Enter in the text field and the button; it clears the field after
        // queuing the line.
        Action runCommand = action("ActionRunCommand", () -> {
            PicApportCmdQueue.executeCommand(command.getText());
            command.setText("");
        });
        JMenuBar menuBar = new JMenuBar();
        JMenu file = menu("MenuDatei");
        file.add(action("ActionAddNewRoot", this::addRoot));
        file.add(action("ActionHideApp", this::hideWindow));
        file.addSeparator();
        // Exit goes through the queue, so shutdown runs on the command thread just as when typed
        // at the console.
        file.add(action("ActionExitApp", () -> PicApportCmdQueue.executeCommand("exit")));
        JMenu help = menu("MenuHilfe");
        help.add(action("ActionAbout", this::about));
        menuBar.add(file);
        menuBar.add(help);
        setJMenuBar(menuBar);

        log.setEditable(false);
        command.setAction(runCommand);
        JPanel commandPanel = new JPanel(new BorderLayout(4, 4));
        commandPanel.add(command, BorderLayout.CENTER);
        commandPanel.add(new JButton(runCommand), BorderLayout.EAST);
        commandPanel.add(status, BorderLayout.SOUTH);
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        content.add(photoCount, BorderLayout.NORTH);
        content.add(new JScrollPane(log), BorderLayout.CENTER);
        content.add(commandPanel, BorderLayout.SOUTH);
        setContentPane(content);
        pack();

        // Closing does not dispose the frame; the listener below hides it instead, and the server
        // keeps running.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                hideWindow();
            }
        });
        // The tray icon's action restores the window. If adding the icon fails, it is logged and
        // trayIcon is reset to null so hiding falls back to iconifying.
        if (SystemTray.isSupported()) {
            trayIcon = new TrayIcon(getIconImage(), res.getString("TrayTooltip"));
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(e -> restoreWindow());
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception e) {
                GenLog.dumpExceptionError("PicApportWindow.tray", e);
                trayIcon = null;
            }
        }
        // The timer runs on a daemon thread, first at once, then every 3000 ms. The database is
        // read off the event thread and only the label update is posted to it. A failing read is
        // logged and tried again on the next tick.
        Timer timer = new Timer("PicApportWindow.photoCount", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
                    String text = dbw.getPhotoCount() + " " + res.getString("PhotosInDb");
                    SwingUtilities.invokeLater(() -> photoCount.setText(text));
                } catch (Exception e) {
                    GenLog.dumpExceptionError("PicApportWindow.photoCount", e);
                }
            }
        }, 0, 3000);
    }

    private static JMenu menu(String key) {
        JMenu menu = new JMenu(res.getString(key));
        // Uses the first character of the .Mnemonic entry. For menus that entry is required: a
        // missing key throws MissingResourceException, while action() checks with containsKey
        // first.
        menu.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(res.getString(key + ".Mnemonic").charAt(0)));
        return menu;
    }

    /**
     * An action with the text, mnemonic, icon, accelerator and tool tip that Res gives for key.
     */
    private static Action action(String key, Runnable run) {
        Action a = new AbstractAction(res.getString(key)) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        if (res.containsKey(key + ".Mnemonic")) {
            a.putValue(Action.MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(res.getString(key + ".Mnemonic").charAt(0)));
        }
        if (res.containsKey(key + ".Icon")) {
            a.putValue(Action.SMALL_ICON, GenImage.iconFactory(res.getString(key + ".Icon")));
        }
        if (res.containsKey(key + ".Accelerator")) {
            // The bundle must hold a KeyStroke object under this key; a plain string value would
            // fail the cast with ClassCastException.
            a.putValue(Action.ACCELERATOR_KEY, (KeyStroke) res.getObject(key + ".Accelerator"));
        }
        if (res.containsKey(key + ".ToolTip")) {
            a.putValue(Action.SHORT_DESCRIPTION, res.getString(key + ".ToolTip"));
        }
        return a;
    }

    private void appendLog(String line) {
        log.append(line + "\n");
        // Example: after an append the length is 200,050, so the first 50 characters are removed,
        // leaving 200,000.
        if (log.getDocument().getLength() > MAX_LOG_CHARS) {
            log.replaceRange("", 0, log.getDocument().getLength() - MAX_LOG_CHARS);
        }
        // Moving the caret to the end keeps the view scrolled to the newest line.
        log.setCaretPosition(log.getDocument().getLength());
    }

    /**
     * Into the tray when gui.hideintray is set and a tray exists, else the window is iconified.
     */
    void hideWindow() {
        if (hideInTray && trayIcon != null) {
            setVisible(false);
        } else {
            setExtendedState(Frame.ICONIFIED);
        }
    }

    void restoreWindow() {
        // setVisible undoes a hide into the tray and NORMAL undoes iconifying, so one method
        // restores from either state.
        setVisible(true);
        setExtendedState(Frame.NORMAL);
        toFront();
    }

    private void addRoot() {
        String id = JOptionPane.showInputDialog(this, res.getString("MsgNewRoot"), res.getString("ActionAddNewRoot"), JOptionPane.QUESTION_MESSAGE);
        // A cancelled dialog returns null. Blank IDs are ignored, and the root is added only if a
        // directory is also chosen.
        if (id != null && !id.trim().isEmpty()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Builds "addroot <id>, <path>", which runCommand splits at the first comma, so
                // the ID must not contain one.
                PicApportCmdQueue.executeCommand("addroot " + id.trim() + ", " + chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    private void about() {
        JOptionPane.showMessageDialog(this, new Object[] {
            PicApport.getVersionStringLong(), res.getString("About1"), res.getString("About2"), " ",
            Version.getCopyrightString(), res.getString("Apache1"), res.getString("Apache2") },
            res.getString("ActionAbout"), JOptionPane.INFORMATION_MESSAGE);
    }
}
