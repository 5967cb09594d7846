package com.elrador.configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.mortbay.jetty.security.Password;

/**
 * Every method is synchronized static on this class, so load, modify and save sequences don't
 * interleave within one JVM.
 */
public class ZumoKeystore {
	/**
	 * Get the .keystore file.
	 * @return the keystore file for Zumo.
	 */
	public static File getKeystoreFile() {
		return new File(AppSettings.getConfigDirectory().getAbsolutePath() + "/keystore");
	}

	/**
	 * Get the keystore password.
	 * @return the keystore password for Zumo
	 */
	public static String getKeystorePassword() {
		return Password.obfuscate("password");
	}

	/**
	 * Add a private key entry to the keystore with the given alias (replacing
	 * existing alias).
	 *
	 * @param alias
	 *            alias name of the private key entry
	 * @param key
	 *            Base64-encoded key in DER format
	 * @param certs
	 *            Base64-encoded cert in DER format
	 * @param keyPassword
	 *            password for retrieving the private key
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 */
	public synchronized static void addPrivateKey(String alias, String key,
			String certs, String keyPassword) throws CertificateException,
			KeyStoreException, NoSuchAlgorithmException,
			FileNotFoundException, IOException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// The key must be Base64 PKCS#8 DER RSA. Otherwise generatePrivate throws before the
		// keystore is touched.
		PrivateKey cryptoKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64
				.decodeBase64(key.getBytes())));

		CertificateFactory certificateFactory = CertificateFactory
				.getInstance("X.509");
		Certificate cert = certificateFactory
				.generateCertificate(new ByteArrayInputStream(Base64
						.decodeBase64(certs.getBytes())));
		// The chain holds only this one certificate.
		Certificate chain[] = { cert };

		KeyStore keyStore = loadKeyStore();

		// an obfuscated password is deobfuscated before storing it
		if (StringUtils.startsWith(keyPassword, "OBF:")) {
			keyPassword = Password.deobfuscate(keyPassword);
		}

		// remove any existing alias
		if (keyStore.containsAlias(alias)) {
			// The old entry is deleted and saved first. If setKeyEntry then fails, the file is
			// left without the alias.
			keyStore.deleteEntry(alias);
			saveKeyStore(keyStore);
		}

		keyStore.setKeyEntry(alias, cryptoKey, keyPassword.toCharArray(), chain);
		saveKeyStore(keyStore);
	}

	/**
	 * Remove a private key entry from the keystore
	 *
	 * @param alias
	 *            alias name of the private key entry
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public synchronized static void removePrivateKey(String alias)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		KeyStore keyStore = loadKeyStore();
		keyStore.deleteEntry(alias);
		saveKeyStore(keyStore);
	}

	/**
	 * Load the keystore from file
	 *
	 * @return the keystore loaded from file
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public synchronized static KeyStore loadKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		File keyStoreFile = ZumoKeystore.getKeystoreFile();

		FileInputStream keyStoreFileInputStream = null;
		// With no file, load receives a null stream and yields an empty keystore.
		if (keyStoreFile.exists()) {
			keyStoreFileInputStream = new FileInputStream(keyStoreFile);
		}

		try {
			keyStore.load(keyStoreFileInputStream, Password.deobfuscate(
					ZumoKeystore.getKeystorePassword()).toCharArray());
		} finally {
			if (keyStoreFileInputStream != null) {
				keyStoreFileInputStream.close();
			}
		}
		return keyStore;
	}

	/**
	 * Save the keystore to file
	 *
	 * @param keyStore
	 *            the keystore to be saved to file
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public synchronized static void saveKeyStore(KeyStore keyStore)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		// Creates or overwrites the keystore file.
		OutputStream keyStoreOutputStream = new FileOutputStream(
				ZumoKeystore.getKeystoreFile());

		try {
			keyStore.store(keyStoreOutputStream, Password.deobfuscate(
					ZumoKeystore.getKeystorePassword()).toCharArray());
		} finally {
			keyStoreOutputStream.close();
		}
	}

	public synchronized static void createKeystore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// An existing file is left untouched; only a missing one is written as an empty keystore.
		if (!getKeystoreFile().exists()) {
			KeyStore keyStore = loadKeyStore();
			saveKeyStore(keyStore);
		}
	}

	public synchronized static void deleteKeystore() {
		File keystoreFile = getKeystoreFile();
		if (keystoreFile.exists()) {
			keystoreFile.delete();
		}
	}

	/**
	 * Add a trusted certificate entry to the keystore with the given alias
	 * (replacing existing alias).
	 *
	 * @param alias
	 *            alias name of the trusted certificate entry
	 * @param certificateString
	 *            Base64-encoded certificate in DER format
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public synchronized static void addTrustedCertificate(String alias,
			String certificateString) throws CertificateException,
			KeyStoreException, NoSuchAlgorithmException, IOException {
		// Ensures the file exists before the certificate is parsed and added.
		createKeystore();
		
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate certificate = certificateFactory
				.generateCertificate(new ByteArrayInputStream(
						Base64.decodeBase64(certificateString
								.getBytes())));

		KeyStore keyStore = loadKeyStore();
		if (keyStore.containsAlias(alias)) {
			keyStore.deleteEntry(alias);
			saveKeyStore(keyStore);
		}
		keyStore.setCertificateEntry(alias, certificate);
		saveKeyStore(keyStore);
	}
}
