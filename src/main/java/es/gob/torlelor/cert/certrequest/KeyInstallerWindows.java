package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.keystores.AOKeyStore;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Instala una clave y su certificado en el almacén de Windows.
 */
final class KeyInstallerWindows extends KeyInstaller {

	/**
	 * Writes to the Windows personal store through its provider. No store() call follows here, so
	 * the entry is expected to be persisted by setKeyEntry itself.
	 */
	@Override
	void install(final PrivateKey participatingKey, final X509Certificate[] participatingHierarchy) throws IOException {

		// Obtenemos el almacen
		KeyStore ks;
		try {
			// The load password is fixed; it does not protect anything in the Windows store.
			ks = KeyStore.getInstance(AOKeyStore.WINDOWS.getProviderName());
		    // Cargamos el almacen con una contraseña ficticia
	    	ks.load(null, "winmydummy".toCharArray()); //$NON-NLS-1$
		}
    	catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
    		throw new IOException("Error obteniendo el almacen del sistema: " + e, e); //$NON-NLS-1$
		}

    	// Instalamos el certificado y su clave de firma como una nueva entrada del almacen
    	try {
        	ks.setKeyEntry(
       			AOUtil.getCN(CertPathUtil.getUserCert(participatingHierarchy)),
       			participatingKey,
       			null, // password
       			CertPathUtil.buildCertPath(participatingHierarchy)
   			);
    	}
    	catch (final KeyStoreException e) {
    		throw new IOException("Error instalando el certificado en el almacen del sistema: " + e, e); //$NON-NLS-1$
		}
	}
}
