package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;

/** Procedimiento de generaci&oacute;n de la petici&oacute;n. */
abstract class Operation {

	/** Registrador. */
	protected static final Logger LOGGER = Logger.getLogger(Operation.class.getName());

	/** Genera y, seg&uacute;n el tipo de operaci&oacute;n, instala las claves y certificados.
	 * @param keyType Tipo de clave.
	 * @param keyLength Tama&ntilde;o de las claves.
	 * @param csrType Tipo de CSR que se genera (tipo de claves).
	 * @param intermediateSrvUrl Direcci&oacute;n del Servidor Intermedio receptor de los datos.
	 * @param desKey Clave DES de cifrado de los datos intercambiados con el Servidor Intermedio.
	 * @param intermediateSvrCertEncDataId D&oacute;nde guardar los datos cifrados intercambiados con el Servidor Intermedio.
	 * @throws IOException Cuando se produce un error durante la generaci&oacute;n. */
	abstract void doRequest(final KeyType keyType, final int keyLength, final CsrType csrType,
			                final URL intermediateSrvUrl, final String desKey, final String intermediateSvrCertEncDataId) throws IOException;

	/** Recibe la respuesta de CEP y procede con la instalaci&oacute;n de claves y certificados.
	 * @param response SignedData con los certificados recibidos.
	 * @param intermediateSrvUrl Direcci&oacute;n del Servidor Intermedio receptor de los datos.
	 * @param desKey Clave DES de cifrado de los datos intercambiados con el Servidor Intermedio.
	 * @param intermediateSvrCertEncDataId D&oacute;nde guardar los datos cifrados intercambiados con el Servidor Intermedio.
	 * @throws IOException Cuando se produce un error durante la generaci&oacute;n. */
	final void doInstall(final byte[] response,
			             final URL intermediateSrvUrl, final String desKey, final String intermediateSvrCertEncDataId) throws IOException {

		// Obtenemos el certificado de firma desde los datos recibidos
		X509Certificate[] participatingChain;
		// If decoding fails, ERR-207 is sent to the intermediate server and the method returns
		// without throwing, so callers see a normal return.
		try {
			participatingChain = CryptoUtil.decodeSignedData(response);
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "ERR-207: No se han podido extraer los certificados del SignedData proporcionado: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-207: " + ServiceErrorMessages.getString("Operation.0")).getBytes(), intermediateSrvUrl, intermediateSvrCertEncDataId, desKey); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		if (CertRequest.DEBUG) {
			final StringBuilder pkcs7chain = new StringBuilder();
			pkcs7chain.append("PKCS7 recibido:\n"); //$NON-NLS-1$
			for (final X509Certificate cert : participatingChain) {
				pkcs7chain.append(cert.getSubjectX500Principal()
						+ "\n" //$NON-NLS-1$
						+ "Issuer del certificado: " //$NON-NLS-1$
						+ cert.getIssuerX500Principal()
						+ "\n"); //$NON-NLS-1$
			}
			LOGGER.log(Level.INFO, pkcs7chain.toString());
		}

		// The user certificate is selected from the chain; its public key then locates the
		// matching private key in the local database.
		final X509Certificate userCert = CertPathUtil.getUserCert(participatingChain);

		if (CertRequest.DEBUG) {
			LOGGER.info("Recuperado certificado del SignedData: " + AOUtil.getCN(userCert)); //$NON-NLS-1$
			// En modo de depuracion, volcamos el certificado extraido del SignedData para verificar su estructura
			final File debugFile = File.createTempFile("CERTTEMP_", ".cer"); //$NON-NLS-1$ //$NON-NLS-2$
			try (
				OutputStream fos = new FileOutputStream(debugFile)
			) {
				fos.write(userCert.getEncoded());
				fos.flush();
				LOGGER.info("Certificado extraido guardado en: " + debugFile.getAbsolutePath()); //$NON-NLS-1$
	        }
			catch (final CertificateEncodingException e) {
				LOGGER.warning("No se ha podido guardar, para depuracion, el certificado extraido: " + e); //$NON-NLS-1$
			}
		}

		/* Una vez obtenida la respuesta al envio de datos al servidor, ejecutamos un metodo u otro
		 * en funcion de si la clave esta en el repositorio Java o en la tarjeta inteligente. */
		final PublicKey p = userCert.getPublicKey();

		// Buscamos la clave en la base de datos
		if (DaoFactory.getDao().isKeyOnSmartcard(p)) {
			LOGGER.info("La clave privada esta en tarjeta inteligente"); //$NON-NLS-1$
			doInstallHard(userCert, participatingChain, intermediateSrvUrl, desKey, intermediateSvrCertEncDataId);
		}
		else {
			// Creamos un objeto para solicitar la contrasena a la base de datos, por medio de un dialogo
			final PasswordCallback pkcs8PwdCallback = OperationSoft.getKeyPasswordCallback();
			// Soft-key path. The loop repeats until a key is read with a valid password or the
			// user aborts. Every abort path reports its error code to the intermediate server
			// except ERR-208, which is only logged.
			RSAPrivateKey pk = null;
			boolean password = false;
			do {
				try {
					// Obtenemos la clave privada de la base de datos
					final char[] pwd = pkcs8PwdCallback.getPassword();
					pk = (RSAPrivateKey) DaoFactory.getDao().getPrivateKey(p, pwd);
					// Hands the accepted password back to the callback after use.
					pkcs8PwdCallback.setPassword(pwd);
					password = true;
				}
				catch (final CryptoUtil.BadPkcs8PasswordException e) {
					LOGGER.warning("Contrasena invalida para el PKCS#8: " + e); //$NON-NLS-1$
					// On a bad password, any answer other than Yes aborts with ERR-232; choosing Yes
					// retries.
					if (AOUIFactory.showConfirmDialog(
							null,
							CertRequestMessages.getString("Operation.0"), //$NON-NLS-1$
							CertRequestMessages.getString("Operation.1"), //$NON-NLS-1$
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE
						) != JOptionPane.YES_OPTION) {
							LOGGER.log(Level.SEVERE, "ERR-232: No se ha introducido una contrasena valida para el PKCS#8: " + e, e); //$NON-NLS-1$
							IntermediateSvrUtil.sendData(("ERR-232: " + ServiceErrorMessages.getString("Operation.3")).getBytes(), intermediateSrvUrl, intermediateSvrCertEncDataId, desKey); //$NON-NLS-1$ //$NON-NLS-2$
							return;
					}
					// Se olvida la contrasena erronea para volver a pedirla
					pkcs8PwdCallback.setPassword(null);
					continue;
				}
				catch (final AOCancelledOperationException e) {
					// On cancel, confirming (Yes) aborts with ERR-233; any other answer asks for the
					// password again.
					if (AOUIFactory.showConfirmDialog(
							null,
							CertRequestMessages.getString("Operation.2"), //$NON-NLS-1$
							CertRequestMessages.getString("Operation.3"), //$NON-NLS-1$ // title
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE
						) == JOptionPane.YES_OPTION) {
						LOGGER.log(Level.SEVERE, "ERR-233: Se ha cancelado la introduccion de contrasena para el PKCS#8: " + e, e); //$NON-NLS-1$
						IntermediateSvrUtil.sendData(("ERR-233: " + ServiceErrorMessages.getString("Operation.4")).getBytes(), intermediateSrvUrl, intermediateSvrCertEncDataId, desKey); //$NON-NLS-1$ //$NON-NLS-2$
						return;
					}
					continue;
				}
				catch (final Exception | Error e) {
					// Any other failure ends the operation with only a log entry. The server is
					// not notified, and the database connection is left open.
					LOGGER.log(Level.SEVERE, "ERR-208: No se ha podido obtener la clave privada de la base de datos local: " + e, e); //$NON-NLS-1$
					return;
				}
			} while (!password);

		    // Cerramos la conexion con la base de datos
		    DaoFactory.getDao().close();

		    // getPrivateKey may return null when no key matches the public key, even with an
		    // accepted password. That case is reported as ERR-209.
		    if (pk == null) {
		    	LOGGER.severe("ERR-209: No se ha encontrado la clave privada en la base de datos local"); //$NON-NLS-1$
		    	IntermediateSvrUtil.sendData(("ERR-209: " + ServiceErrorMessages.getString("Operation.2")).getBytes(), intermediateSrvUrl, intermediateSvrCertEncDataId, desKey); //$NON-NLS-1$ //$NON-NLS-2$
		    	return;
		    }

			doInstallSoft(userCert, participatingChain, pk, intermediateSrvUrl, desKey, intermediateSvrCertEncDataId);

		}
	}

	/** Instala una clave privada y su certificado en un repositorio software.
	* @param participatingCert Certificado participante en la operaci&oacute;n.
	* @param participatingChain Cadena de certificaci&oacute;n completa (ra&iacute;z al final).
	* @param pk Clave privada del certificado.
	* @param intermediateSrvUrl Direcci&oacute;n del Servidor Intermedio receptor de los datos.
	* @param desKey Clave DES de cifrado de los datos intercambiados con el Servidor Intermedio.
	* @param intermediateSvrCertEncDataId D&oacute;nde guardar los datos cifrados intercambiados con el Servidor Intermedio.
	* @throws IOException Cuando ocurre un error durante la instalaci&oacute;n del certificado. */
	protected abstract void doInstallSoft(final X509Certificate participatingCert,
			                              final X509Certificate[] participatingChain, final PrivateKey pk,
			                              final URL intermediateSrvUrl, final String desKey, final String intermediateSvrCertEncDataId) throws IOException;

	/** Instala el certificado en un repositorio hardware (una tarjeta inteligente).
	* @param participatingCert Certificado participante en la operaci&oacute;n.
	* @param participatingChain Cadena de certificaci&oacute;n completa (ra&iacute;z al final).
	* @param intermediateSrvUrl Direcci&oacute;n del Servidor Intermedio receptor de los datos.
	* @param desKey Clave DES de cifrado de los datos intercambiados con el Servidor Intermedio.
	* @param intermediateSvrCertEncDataId D&oacute;nde guardar los datos cifrados intercambiados con el Servidor Intermedio.
	* @throws IOException Cuando ocurre un error durante la instalaci&oacute;n del certificado. */
	protected abstract void doInstallHard(final X509Certificate participatingCert,
			                              final X509Certificate[] participatingChain,
			                              final URL intermediateSrvUrl, final String desKey, final String intermediateSvrCertEncDataId) throws IOException;
}
