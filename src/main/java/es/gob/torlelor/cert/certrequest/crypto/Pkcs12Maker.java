package es.gob.torlelor.cert.certrequest.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/** Generador de almacenes PKCS#12. */
final class Pkcs12Maker {

	private Pkcs12Maker() {
		// No instanciable
	}

	/** Codifica un PKCS#12 con una clave privada y su cadena de certificaci&oacute;n.
	 * @param privateKeyEntry Clave privada y su cadena de certificados.
	 * @param pwd Contrase&ntilde;a del PKCS#12.
	 * @param alias Alias de la entrada.
	 * @return PKCS#12 codificado.
	 * @throws KeyStoreException Si no se puede montar el almac&eacute;n.
	 * @throws NoSuchAlgorithmException Si no hay un algoritmo necesario.
	 * @throws CertificateException Si hay problemas con los certificados.
	 * @throws IOException Si no se puede codificar el almac&eacute;n.
	 * @throws NoSuchProviderException Si no hay un proveedor necesario. */
	static byte[] encodePkcs12(final KeyStore.PrivateKeyEntry privateKeyEntry,
			                   final char[] pwd,
			                   final String alias) throws KeyStoreException,
			                                              NoSuchAlgorithmException,
			                                              CertificateException,
			                                              IOException,
			                                              NoSuchProviderException {
		final KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		// Loading with a null stream creates an empty store. A KeyStore must be loaded before
		// entries can be set.
		ks.load(null, pwd);
		// The key entry and the store integrity use the same password, so one password opens the
		// whole file. The full chain is stored with the key.
		ks.setKeyEntry(alias, privateKeyEntry.getPrivateKey(), pwd, privateKeyEntry.getCertificateChain());
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The store is written to memory only. No file is created, and the caller decides where
		// the bytes go.
		ks.store(baos, pwd);
		return baos.toByteArray();
	}
}
