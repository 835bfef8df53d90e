package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.keystores.AOKeyStore;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * Instala una clave y su certificado en el llavero Mac.
 */
final class KeyInstallerMac extends KeyInstaller {

	/** Ruta absoluta al llavero. */
	private static String KEYCHAIN_PATH;

    static {

        // The legacy login.keychain is preferred; login.keychain-db is the fallback. If neither
        // exists, class initialisation fails with a listing of the keychain directory, so the
        // whole class cannot be used on that machine.
        final File keychain = new File(Platform.getUserHome() + "/Library/Keychains/login.keychain"); //$NON-NLS-1$
        if (keychain.isFile()) {
            KEYCHAIN_PATH = keychain.getAbsolutePath();
        }
        else {
            final File keychainDb = new File(Platform.getUserHome() + "/Library/Keychains/login.keychain-db"); //$NON-NLS-1$
            if (keychainDb.isFile()) {
                KEYCHAIN_PATH = keychainDb.getAbsolutePath();
            }
            else {
                final File keychains = new File(Platform.getUserHome() + "/Library/Keychains"); //$NON-NLS-1$
                final StringBuilder sb = new StringBuilder();
                if (keychains.isDirectory()) {
                    sb.append("No se ha encontrado ni 'login.keychain' ni 'login.keychain-db' en el directorio de llaveros ('" + keychains.getAbsolutePath() + "'), cuyo contenido es:\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    // list() can return null if the directory cannot be read, even after
                    // isDirectory succeeds; then no content is listed.
                    for (final String item : Objects.requireNonNullElse(keychains.list(), new String[0])) {
                        sb.append(item);
                        sb.append('\n');
                    }
                }
                else {
                    sb.append("No existe el directorio de llaveros: " + keychains.getAbsolutePath()); //$NON-NLS-1$
                }
                throw new IllegalStateException(sb.toString());
            }
        }
    }

	@Override
	void install(final PrivateKey participatingKey, final X509Certificate[] participatingHierarchy) throws IOException {

		// Obtenemos el almacen
		KeyStore ks;
		try (
    		final InputStream kis = new FileInputStream(KEYCHAIN_PATH)
		) {
            // Loads the Apple store through its provider. The keychain file stream is opened only
            // to pass it to load and is closed afterwards.
            ks = KeyStore.getInstance(AOKeyStore.APPLE.getProviderName());
            ks.load(kis, null);
		}
    	catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
    		throw new IOException("Error obteniendo el almacen del sistema: " + e, e); //$NON-NLS-1$
		}

    	// Instalamos el certificado y su clave de firma como una nueva entrada del almacen
    	try {
        	// A non-null entry password is passed here, while the Linux and Windows installers
        	// pass null.
        	ks.setKeyEntry(
       			AOUtil.getCN(CertPathUtil.getUserCert(participatingHierarchy)),
       			participatingKey,
       			"dummy".toCharArray(), //$NON-NLS-1$ // password
       			CertPathUtil.buildCertPath(participatingHierarchy)
   			);
    	}
    	catch (final KeyStoreException e) {

    		// Nos aseguramos de que sea ese el error acontecido
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// The failure reason is matched against the printed stack trace, which covers nested
        	// causes as well as the top-level message.
        	final PrintWriter pw = new PrintWriter(baos);
        	e.printStackTrace(pw);
        	pw.flush();

        	// Cualquier error distinto a una cadena no valida se propaga
        	if (!new String(baos.toByteArray()).contains("Certificate chain does not validate")) { //$NON-NLS-1$
        		throw new IOException("Error instalando el certificado en el almacen del sistema: " + e, e); //$NON-NLS-1$
        	}

        	// Si la cadena no valida, anadimos el certificado sin encadenamiento
    		try {
            	// Retries with only the user certificate, so a chain that does not validate still
            	// lets the key be installed, just without its intermediates.
            	ks.setKeyEntry(
           			AOUtil.getCN(CertPathUtil.getUserCert(participatingHierarchy)),
           			participatingKey,
           			"dummy".toCharArray(), //$NON-NLS-1$ // password
           			new X509Certificate[] { CertPathUtil.getUserCert(participatingHierarchy) }
       			);
    		}
        	catch (final KeyStoreException e2) {
        		throw new IOException("Error instalando el certificado en el almacen del sistema: " + e2, e2); //$NON-NLS-1$
    		}
    	}

    	// Guardamos el almacen
    	try {
			// Persists the changes. Without this call the new entry would stay only in the
			// in-memory KeyStore.
			ks.store(null, null);
		}
    	catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
    		throw new IOException("Error guardando el almacen del sistema: " + e, e); //$NON-NLS-1$
		}
	}
}
