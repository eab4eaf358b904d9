package de.elbevia.picapport;

/**
 * The web server of PicApport.
 */
public interface IPicApportServer {

    void startServer(PicApportProperties properties, IPicApportDirectoryServices directoryservices) throws Exception;

    void terminateServer();
}
