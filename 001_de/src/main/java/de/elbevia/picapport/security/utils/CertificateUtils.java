package de.elbevia.picapport.security.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Creation of a public key certificate.
 */
public class CertificateUtils {

	/**
	 * Generate a public key X509 certificate.
	 * 
	 * @param dn the X.509 Distinguished Name, eg "CN=Test, L=London, C=GB"
	 * @param days how many days from now the Certificate is valid for
	 * @return the certificate
	 * @throws GeneralSecurityException general security exception during the key generation
	 * @throws IOException io exception
	 */
	public static X509Certificate generateCertificate(String dn, int days) throws GeneralSecurityException, IOException {
		// The generator is not initialized, so the provider's default RSA key size is used.
		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		final String algorithmName = "SHA1withRSA";
		final KeyPair keypair = keyGen.generateKeyPair();
		return generateCertificate(dn, keypair, days, algorithmName);
	}

	/**
	 * Generate a certificate signed using the algorithm specified, using the
	 * private key and the distinguished name and the algorithm name that are
	 * supplied.For arguments you can use:
	 * ("MD2withRSA","MD5withRSA","SHA1withDSA" or "SHA1withRSA") 
	 * 
	 * @param dn the X.509 Distinguished Name, eg "CN=Test, L=London, C=GB"
	 * @param pair the KeyPair
	 * @param days how many days from now the Certificate is valid for
	 * @param algorithmName the name of the Signature Algorithm
	 * @return the certificate
	 * @throws GeneralSecurityException general security exception during the key generation
	 * @throws IOException io exception
	 */
	public static X509Certificate generateCertificate(String dn, KeyPair pair, int days, String algorithmName)
		throws GeneralSecurityException, IOException {

		final PrivateKey privkey = pair.getPrivate();
		final X509CertInfo info = new X509CertInfo();

		final Date from = new Date();
		// The long literal forces long arithmetic. For example, 365 days is 365 * 86,400,000 =
		// 31,536,000,000 ms, which would overflow an int. A negative days value puts the end
		// before the start.
		final Date to = new Date(from.getTime() + days * 86400000L);
		final CertificateValidity interval = new CertificateValidity(from, to);
		// The serial number is 64 random bits, always non-negative, in the range [0, 2^64).
		final BigInteger sn = new BigInteger(64, new SecureRandom());
		final X500Name owner = new X500Name(dn);

		info.set(X509CertInfo.VALIDITY, interval);
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
		// If the wrapper type is rejected with a CertificateException, the plain X500Name is set
		// instead. Subject and issuer are the same name, so the certificate is self-signed.
		try {
			info.set(X509CertInfo.SUBJECT, new CertificateSubjectName(owner));
		} catch (CertificateException ignore) {
			info.set(X509CertInfo.SUBJECT, owner);
		}
		try {
			info.set(X509CertInfo.ISSUER, new CertificateIssuerName(owner));
		} catch (CertificateException ignore) {
			info.set(X509CertInfo.ISSUER, owner);
		}
		info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		
		// This initial algorithm id only completes the info so the first sign can run. It is
		// replaced below by the algorithm that algorithmName actually produced.
		AlgorithmId algID = AlgorithmId.get("MD5withRSA");
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algID));

		X509CertImpl cert = new X509CertImpl(info);
		cert.sign(privkey, algorithmName);

		// Update the algorith, and resign.
		algID = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);
		// Copies the signature algorithm from the first signature into the certificate info and
		// signs again, so the signed content names the same algorithm as the signature.
		info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, algID);
		cert = new X509CertImpl(info);
		cert.sign(privkey, algorithmName);

		return cert;
	}
	
	
	/**
	 * Create and store a self signed server KeyStore
	 *
	 * @param file the keystore file to write
	 * @param password the keystore and key password
	 * @param alias the alias of the key entry
	 * @param dn the X.509 Distinguished Name
	 * @param days how many days from now the Certificate is valid for
	 * @throws IOException 
	 * @throws GeneralSecurityException 
	 */
	public static void createSSLServerKeyStore(File file, char[] password, String alias, String dn, int days) throws IOException, GeneralSecurityException {
		// create keypair
		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		final String algorithmName = "SHA1withRSA";
		final KeyPair keypair = keyGen.generateKeyPair();
		// create the certificate
		X509Certificate cert = CertificateUtils.generateCertificate(dn, keypair, days, algorithmName);
		
		// store certificate with key in store
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading from a null stream initializes an empty keystore.
		keyStore.load(null, password);
		// The same password protects both the key entry and the store. The chain holds only the
		// self-signed certificate.
		keyStore.setKeyEntry(alias, keypair.getPrivate(), password, new Certificate[]{cert});
		// The file is created or truncated before store runs. The finally block closes it even
		// when store throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			keyStore.store(out, password);
		} finally { 
			out.close();
		}
	}
	
}
