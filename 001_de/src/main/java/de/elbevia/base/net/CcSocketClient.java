package de.elbevia.base.net;

/**
 * Abstraktion für eine Client-Socketverbindung
 */
public interface CcSocketClient {
    
	/**
	 * Sendet die Daten und empfängt die Antwort<br>
	 * @param data Daten, die gesendet werden
	 * @return Erhaltene Daten
	 */
    public byte[] sendAndReceiveData(byte[] data) throws Exception;

	/**
	 * Abfrage des zu verwendenden Encoding<br>
	 */
	public java.lang.String getEncoding();

	/**
	 * Integriere wichtigste Merkmale der Instanz in einen String
	 */
	public java.lang.String dump();

} // CcSocketClient
