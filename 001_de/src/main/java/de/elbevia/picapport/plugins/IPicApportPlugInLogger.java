package de.elbevia.picapport.plugins;

/**
 * The log that PicApport hands to its plug-ins.
 */
public interface IPicApportPlugInLogger {

    void logMessage(String msg);

    void logDebugMessage(String msg);

    void logInfoMessage(String msg);

    void logErrorMessage(String msg);
}
