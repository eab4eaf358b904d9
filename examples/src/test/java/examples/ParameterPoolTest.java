/*
 * Runs JUnit 5 tests on a parameter description. Before each test, the example files are copied
 * into a fresh temporary folder and loaded, so every test gets its own definition and may change
 * or delete files. The tests check the parsed groups, the pool of values filled from defaults, the
 * check-and-write of the properties file, and the Swing panel built from the definition.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.base.parameterpool.CcParameter;
import de.elbevia.base.parameterpool.CcParameterDefinition;
import de.elbevia.base.parameterpool.CcParameterGroup;
import de.elbevia.base.parameterpool.CcParameterGroupArray;
import de.elbevia.base.parameterpool.CcParameterResFields;
import de.elbevia.base.parameterpool.CcParameterVarpool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import net.brarara.guicontrols.EsPanel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parameter descriptions of de.elbevia.base.parameterpool over params/server.xml.
 */
class ParameterPoolTest {

    /**
     * A new folder for each test, so the rewritten properties file and the deleted DTD never reach
     * another test.
     */
    @TempDir
    File dir;

    CcParameterDefinition definition;

    @BeforeEach
    void load() throws Exception {
        ParameterExample.copyParams(dir);
        definition = ParameterExample.load(dir);
    }

    @Test
    void descriptionIsParsedWithItsDtd() throws Exception {
        assertEquals("UTF-8", definition.getPropertyEncoding());
        assertEquals(2, definition.getGroups().size());
        CcParameterGroup server = (CcParameterGroup) definition.getGroups().get(0);
        assertEquals(4, server.getParameters().size());
        assertEquals("[a, b]", ((CcParameter) server.getParameters().get(1)).getEnumeration().getValues().toString());
        assertTrue(definition.getGroups().get(1) instanceof CcParameterGroupArray);
        // the default description comes from the DTD
        assertEquals("no description", definition.getDescriptions().get("server.theme"));
        assertEquals("Port", definition.getNames().get("server.port"));
        // The dump line shows title with its default and the notrim flag, which is why the varpool
        // keeps its trailing spaces.
        assertTrue(definition.dump().contains("  Parameter title default=Photos type=string notrim\n"), definition.dump());
        // With the DTD gone from beside the description, loading is expected to fail.
        Files.delete(new File(dir, "params.dtd").toPath());
        assertThrows(Exception.class, () -> ParameterExample.load(dir));
    }

    @Test
    void varpoolIsFilledWithDefaultsTrimmingAndArrayInstances() {
        CcParameterVarpool v = definition.getVarpool();
        assertEquals("9090", v.get("server.port"));
        assertEquals("Photos of the family  ", v.get("server.title"));
        assertEquals("", v.get("server.password"));
        assertEquals("/mnt/nas", v.get("robot.root.1.path"));
        // Only array instances that exist are in the pool, so index 2 gives null rather than an
        // empty string.
        assertEquals(null, v.get("robot.root.2.path"));
    }

    @Test
    void checkReportsRejectedValuesAndUpdateWritesTheFileInItsEncoding() throws Exception {
        ArrayList<String> messages = new ArrayList<String>();
        // The port gets a value containing a letter, which the check is expected to reject, and
        // the title gets an ü to test the file encoding.
        definition.getVarpool().put("server.port", "90x");
        definition.getVarpool().put("server.title", "Fotos für alle");
        definition.updateProperties("", messages);
        assertEquals(2, messages.size(), messages.toString());
        // Messages come in parameter order, and the theme is reported even though this test did
        // not change it.
        assertTrue(messages.get(0).contains("<server.port>") && messages.get(1).contains("<server.theme>"), messages.toString());
        // The file is read as UTF-8, the encoding the description declares, so the ü matches only
        // if it was written in that encoding.
        String file = new String(Files.readAllBytes(new File(dir, "server.properties").toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("server.title=Fotos für alle"), file);
        assertTrue(file.contains("robot.root.1.id=nas"), file);
    }

    @Test
    void panelHasAFieldPerParameterAndCloneCopiesTheTree() throws Exception {
        CcParameterResFields fields = new CcParameterResFields();
        definition.createInputFieldDesc(fields);
        EsPanel panel = definition.getPanel(new CcParameterVarpool(), definition.getVarpool(), fields);
        // There is one field for each parameter instance, keyed by the full varpool name such as
        // robot.root.0.path.
        assertEquals(8, panel.getFields().size());
        assertTrue(panel.getFields().get("server.theme") instanceof JComboBox);
        assertTrue(panel.getFields().get("server.password") instanceof JPasswordField);
        assertEquals("/photos", panel.getValue("robot.root.0.path"));

        // Removing a group from the copy must leave the original with two groups, so clone must
        // give the copy its own group list.
        CcParameterDefinition copy = (CcParameterDefinition) definition.clone();
        copy.getGroups().remove(0);
        assertEquals(2, definition.getGroups().size());
    }
}
