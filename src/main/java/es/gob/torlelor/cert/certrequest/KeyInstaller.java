package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.keystores.AOKeyStore;
import es.gob.afirma.keystores.mozilla.MozillaKeyStoreUtilities;
import es.gob.afirma.keystores.mozilla.NssKeyStoreManager;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

/** Instalador de una clave privada y su certificado en los almacenes del sistema y de Firefox. */
abstract class KeyInstaller {

	/** Registrador. */
	protected static final Logger LOGGER = Logger.getLogger(KeyInstaller.class.getName());

	static {
		// Sin esta propiedad los almacenes NSS se abren en solo lectura
		System.setProperty(MozillaKeyStoreUtilities.ENABLE_NSS_WRITE, Boolean.TRUE.toString());
	}

	/** Instala la clave y su cadena de certificados en el almac&eacute;n del sistema.
	 * @param participatingKey Clave privada.
	 * @param participatingHierarchy Cadena de certificados.
	 * @throws IOException Si no se puede completar la instalaci&oacute;n. */
	abstract void install(PrivateKey participatingKey, X509Certificate[] participatingHierarchy) throws IOException;

	/** Instala la clave y su cadena de certificados en el almac&eacute;n NSS del perfil de Firefox.
	 * @param participatingKey Clave privada.
	 * @param participatingHierarchy Cadena de certificados.
	 * @throws IOException Si no se puede completar la instalaci&oacute;n. */
	void installMozilla(final PrivateKey participatingKey, final X509Certificate[] participatingHierarchy) throws IOException {
		// Opens the Firefox profile store. Writing works only because the static block above
		// enabled NSS writes.
		final NssKeyStoreManager nssKsm = new NssKeyStoreManager(null, false);
		nssKsm.init(AOKeyStore.MOZ_UNI, null, AOKeyStore.MOZ_UNI.getStorePasswordCallback(null), null, true);
		final KeyStore nss = nssKsm.getKeyStore();
		if (nss == null) {
			throw new IOException("Error obteniendo el almacen NSS de Mozilla Firefox"); //$NON-NLS-1$
		}
		try {
			// The entry alias is the user certificate's CN. The key is stored with no password,
			// together with the whole built chain.
			nss.setKeyEntry(
				AOUtil.getCN(CertPathUtil.getUserCert(participatingHierarchy)),
				participatingKey,
				null, // password
				CertPathUtil.buildCertPath(participatingHierarchy)
			);
		}
		catch (final KeyStoreException e) {
			throw new IOException("Error instalando el certificado en el almacen de Mozilla Firefox: " + e, e); //$NON-NLS-1$
		}
	}
}
