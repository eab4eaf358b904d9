package de.elbevia.picapport.plugins.otherformats;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugin;

import java.io.File;

/**
 * A plug-in that turns files of another format into a JPEG preview.
 */
public interface IOtherFileFormat extends IPicApportPlugin {

    /**
     * Writes a JPEG preview of source into targetJpeg and fills meta.
     *
     * @return the metadata for the preview, null when there is none
     */
    CcXMPMetaData createJpegFile(File source, File targetJpeg, CcXMPMetaData meta) throws Exception;
}
