/*
 * Checks that a key store made by CertificateUtils opens with its password and holds both key and
 * certificate under the alias. It also checks that a PicApportQuery written to a file is read back
 * with every field.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.elbevia.picapport.security.utils.CertificateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateAndQueryTest {

    @TempDir
    File dir;

    @Test
    void keystoreLoadsWithItsPassword() throws Exception {
        File ks = new File(dir, "test.ks");
        char[] pw = "secret".toCharArray();
        CertificateUtils.createSSLServerKeyStore(ks, pw, "PicApport", "CN=Test", 30);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, pw);
        }
        // The key is read with the same password that opened the store.
        assertNotNull(store.getKey("PicApport", pw));
        assertNotNull(store.getCertificate("PicApport"));
    }

    @Test
    void queryWrittenToFileIsReadBack() throws Exception {
        // The query text and description hold &, <, > and quotes, so the file round trip also
        // covers escaping.
        PicApportQuery q = new PicApportQuery("beach & <sea>", "Beach", "Summer \"2013\"", "namedescending", "thumbs", 9);
        File f = new File(dir, q.getDefaultFileName());
        q.writeToFile(f);
        PicApportQuery r = new PicApportQuery(f);
        assertEquals(q.getId(), r.getId());
        assertEquals("Beach", r.getName());
        assertEquals("Summer \"2013\"", r.getDescription());
        assertEquals("namedescending", r.getSort());
        assertEquals("thumbs", r.getView());
        assertEquals(9, r.getViewtime());
        assertEquals("beach & <sea>", r.getQuery());
        // A query with other content gets another id.
        assertNotEquals(q.getId(), new PicApportQuery("x", "n", "d", null, "slideshow", 1).getId());
    }
}
