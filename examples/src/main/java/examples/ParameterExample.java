package examples;

import de.elbevia.base.parameterpool.CcParamDescHandler;
import de.elbevia.base.parameterpool.CcParameterDefinition;
import de.elbevia.base.parameterpool.CcParameterVarpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import net.brarara.util.GenParameterProperties;

/**
 * A properties file described in XML (params/server.xml with its DTD): parsed, dumped, filled
 * from the file, checked, one value changed and written back.
 */
public class ParameterExample {

    /**
     * Copies the description, its DTD and the properties file into the folder.
     */
    public static void copyParams(File dir) throws Exception {
        for (String name : new String[] { "server.xml", "params.dtd", "server.properties" }) {
            try (InputStream in = ParameterExample.class.getResourceAsStream("/params/" + name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
    }

    /**
     * Parses the description in the folder and fills it from its properties file.
     */
    public static CcParameterDefinition load(File dir) throws Exception {
        CcParameterDefinition definition;
        try (InputStream xml = new FileInputStream(new File(dir, "server.xml"))) {
            definition = CcParamDescHandler.getRootElement(dir, xml);
        }
        GenParameterProperties props = new GenParameterProperties();
        props.load(new File(dir, definition.getPropertyFileName()), definition.getPropertyEncoding());
        definition.setProperties(props, "");
        definition.setVarpool(new CcParameterVarpool());
        definition.fillVarpool("");
        return definition;
    }

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("parameter-example").toFile();
        copyParams(dir);
        CcParameterDefinition definition = load(dir);
        System.out.println(definition.dump());
        System.out.println("Values: " + definition.getVarpool().getValues());

        definition.getVarpool().put("server.port", "9191");
        definition.getVarpool().put("server.title", "Fotos für alle");
        ArrayList<String> messages = new ArrayList<String>();
        definition.updateProperties("", messages);
        System.out.println("Messages: " + messages);
        System.out.println("Rewritten " + definition.getPropertyFileName() + ":");
        System.out.println(new String(Files.readAllBytes(new File(dir, definition.getPropertyFileName()).toPath()), definition.getPropertyEncoding()));
    }
}
