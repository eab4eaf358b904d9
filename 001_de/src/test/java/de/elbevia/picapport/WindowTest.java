/*
 * Checks the server's Swing window through its components. The test finds the frame by its title,
 * reads its labels and text area on the event thread, types a command into its text field, and
 * hides and restores the window. Most checks poll with await, since the window updates on its own
 * thread. Without a display the class is skipped.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window, found as a user sees it: by its title. Needs a display (Xvfb in CI).
 */
class WindowTest {

    static JFrame window;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        TestServer.start();
        // If no frame has this title, window stays null and the test's first assertion fails.
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().equals("PicApport-Server")) {
                window = (JFrame) f;
            }
        }
    }

    /**
     * invokeAndWait runs the callable on the event thread and blocks until it is done. A checked
     * exception is wrapped in a RuntimeException, which invokeAndWait hands back to the caller
     * inside an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return r.get();
    }

    /**
     * Walks all descendants depth first, since every Swing component is itself a Container. Each
     * match comes before the matches found among its children.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    static String texts() throws Exception {
        return onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            for (JLabel l : find(window.getContentPane(), JLabel.class)) {
                sb.append(l.getText()).append('\n');
            }
            // This throws if the content pane holds no JTextArea.
            return sb.append(find(window.getContentPane(), JTextArea.class).get(0).getText()).toString();
        });
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s. The condition is then evaluated once more for the
        // assertion, so a late success still passes.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    void windowShowsCountMessagesRunsCommandsAndHides() throws Exception {
        assertTrue(window != null && window.isShowing());
        // Four is the number of photos TestServer.start writes.
        await(() -> texts().contains("4 photos in database"));
        PicApportCmdQueue.statusMessage("Hello window");
        await(() -> texts().contains("Hello window"));
        onEdt(() -> {
            JTextField field = find(window.getContentPane(), JTextField.class).get(0);
            field.setText("version");
            // postActionEvent fires the field's action listeners as pressing Enter would.
            field.postActionEvent();
            return null;
        });
        await(() -> texts().contains(PicApport.getVersionStringLong()));

        PicApportCmdQueue.executeCommand("hideintotray");
        // Either state counts as hidden, because the window may be removed or only iconified.
        await(() -> onEdt(() -> !window.isShowing() || window.getExtendedState() == Frame.ICONIFIED));
        // The restore request answers with a page whose text, once the tags are stripped, is the
        // command name.
        assertEquals("restorefromtray", TestServer.get("/restorefromtray").replaceAll("<[^>]*>", "").trim());
        await(() -> onEdt(() -> window.isShowing() && window.getExtendedState() == Frame.NORMAL));
        assertFalse(texts().isEmpty());
    }
}
