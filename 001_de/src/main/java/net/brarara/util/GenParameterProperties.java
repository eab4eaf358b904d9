package net.brarara.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * A properties file described by a parameter definition, read and written in its encoding
 * (ISO-8859-1 when none is given).
 */
public class GenParameterProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private File file;
    private String encoding;

    public void load(File file, String encoding) throws IOException {
        this.file = file;
        this.encoding = encoding == null || encoding.isEmpty() ? "ISO-8859-1" : encoding;
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), this.encoding)) {
                load(in);
            }
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Writes the properties back into the file they were loaded from.
     */
    public void save() throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), encoding)) {
            store(out, null);
        }
    }
}
