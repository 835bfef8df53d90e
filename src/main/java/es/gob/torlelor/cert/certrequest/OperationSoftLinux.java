package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/** Operaciones de emisi&oacute;n de certificados en almac&eacute;n software para Linux, donde la
 * instalaci&oacute;n en Firefox se hace en un proceso aparte. */
final class OperationSoftLinux extends OperationSoft {

	/** Instala el certificado en Firefox mediante un segundo proceso de la aplicaci&oacute;n, que
	 * recupera y borra por s&iacute; mismo la clave de la base de datos. */
	@Override
	protected void installMozilla(final KeyInstaller installer, final PrivateKey userKey,
			                      final X509Certificate[] userCertPath) throws IOException {
		// Only the user certificate, gzipped and Base64-encoded, is handed to the other process.
		// That process gets the key from the database, so it must already be stored there.
		try {
			KeyInstallerLinux.installMozilla(
				Base64.encode(CryptoUtil.gzipBytes(CertPathUtil.getUserCert(userCertPath).getEncoded()))
			);
		}
		catch (final CertificateEncodingException e) {
			throw new IOException("No se ha podido codificar el certificado: " + e, e); //$NON-NLS-1$
		}
	}
}
