/*
 * Runs console commands through PicApportCmdQueue against the shared test server and checks what
 * they log, which a GenLog listener collects into a list.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.brarara.util.GenLog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest {

    /**
     * Lines logged since the last run; every access synchronizes on the list itself.
     */
    static final List<String> lines = new ArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        GenLog.addListener(line -> {
            synchronized (lines) {
                lines.add(line);
            }
        });
    }

    /**
     * Clears the collected lines, runs one command and joins what was logged meanwhile with line
     * breaks.
     */
    static String run(String command) throws Exception {
        synchronized (lines) {
            lines.clear();
        }
        PicApportCmdQueue.runCommand(command);
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Test
    void helpTraceAndUnknownCommands() throws Exception {
        String help = run("help");
        assertTrue(help.contains("addroot: Adds a new root-folder"), help);
        assertTrue(help.contains("exportmetadata:"), help);
        assertFalse(help.contains("signalrootadded"), help);
        assertTrue(run("help nosuchcommand").contains("No help available."));
        assertTrue(run("frobnicate").contains("Unknown command: frobnicate"));
        // trace debug is expected to enable level 4, and trace warning to leave level 3 off.
        run("trace debug");
        assertTrue(GenLog.isTracelevel(4));
        run("trace warning");
        assertFalse(GenLog.isTracelevel(3));
        assertTrue(run("version").contains(PicApport.getVersionStringLong()));
    }
}
