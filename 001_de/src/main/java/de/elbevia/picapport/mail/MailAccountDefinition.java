package de.elbevia.picapport.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A mail account whose photos are fetched: one file &lt;home&gt;/mail/&lt;name&gt;.properties with
 * host, port, ssl, user, password, savepath (the folder the photos are saved in, normally below a
 * root folder) and remove (delete fetched mails on the server, default true).
 */
public class MailAccountDefinition {

    private final String name;
    private final Properties props = new Properties();

    public MailAccountDefinition(File file) throws IOException {
        this.name = file.getName().substring(0, file.getName().length() - ".properties".length());
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return props.getProperty("host", "localhost").trim();
    }

    public boolean isSsl() {
        return Boolean.parseBoolean(props.getProperty("ssl", "false").trim());
    }

    /**
     * @return the port, -1 for the protocol's default
     */
    public int getPort() {
        return Integer.parseInt(props.getProperty("port", "-1").trim());
    }

    public String getUser() {
        return props.getProperty("user", "").trim();
    }

    public String getPassword() {
        return props.getProperty("password", "");
    }

    public File getSavePath() {
        return new File(props.getProperty("savepath", "").trim());
    }

    public boolean isRemove() {
        return Boolean.parseBoolean(props.getProperty("remove", "true").trim());
    }
}
