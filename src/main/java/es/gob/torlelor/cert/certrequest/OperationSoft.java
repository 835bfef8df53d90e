package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.core.ui.GenericFileFilter;
import es.gob.afirma.keystores.callbacks.UIPasswordCallback;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;

/// Implementa las operaciones para la emisi&oacute;n de certificados en almac&eacute;n local blando.
class OperationSoft extends Operation {

	/** Texto que se enviar&aacute; al servidor intermedio si la operaci&oacute;n ha finalizado correctamente. */
	protected static final String OK_RESULT = "OK"; //$NON-NLS-1$

    /** Callback de contrase&ntilde;a para la generaci&oacute;n de PKCS#12 y el acceso a las claves en la BBDD
     * del usuario. */
    protected static final PasswordCallback CBK = new UICachePasswordCallback(CertRequestMessages.getString("OperationSoft.15"), null, null, true, null); //$NON-NLS-1$

    /** Obtiene el PasswordCallback para la protecci&oacute;n de las claves de usuario.
     * @return Contrase&ntilde;a para proteger las claves. */
    static PasswordCallback getKeyPasswordCallback() {
    	// Returns the single shared callback, so every caller gets the same instance.
    	return CBK;
    }

    /** Genera la solicitud en el servidor.
     * @param keyAlgo Algoritmo con el que generar las claves del solicitante.
     * @param keyLen Tama&ntilde;o en bits de las claves.
     * @param csrType Formato de solicitud de certificado.
     * @param intermediateSrvUrl Direcci&oacute;n del Servidor Intermedio receptor de los datos.
     * @param desKey Clave DES de cifrado de los datos intercambiados con el Servidor Intermedio.
     * @param intermediateSvrCertEncDataId D&oacute;nde guardar los datos cifrados intercambiados con el Servidor Intermedio.
	 * @throws IOException Cuando no se pueda contactar con el Servidor Intermedio. */
    @Override
    public void doRequest(final KeyType keyAlgo,
    		              final int keyLen,
    		              final CsrType csrType,
    		              final URL intermediateSrvUrl,
    		              final String desKey,
    		              final String intermediateSvrCertEncDataId) throws IOException {

        // Only RSA gets past this point, and the error is reported to the server before returning.
        if (!KeyType.RSA.equals(keyAlgo)) {
        	LOGGER.severe("ERR-200: No se soporta el algoritmo de claves " + keyAlgo); //$NON-NLS-1$
        	IntermediateSvrUtil.sendData(
    			("ERR-200: " + ServiceErrorMessages.getString("OperationSoft.0", keyAlgo.toString())).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
    			intermediateSrvUrl,
    			intermediateSvrCertEncDataId,
    			desKey
    		);
        	return;
        }

        // Antes de generar las claves nos tenemos que asegurar de que vamos a poder proteger el
        // acceso a las mismas, asi que pedimos la contrasena con doble campo.
        char[] pwd = null;
        final PasswordCallback pwdCallback = new UIDoublePasswordCallback(
    		CertRequestMessages.getString("OperationSoft.14"),  //$NON-NLS-1$
    		CertRequestMessages.getString("OperationSoft.2"),   //$NON-NLS-1$
    		CertRequestMessages.getString("OperationSoft.9"),  //$NON-NLS-1$
    		null,
    		null,
    		true,
    		null
    	);
        // The password is asked for before any key exists, so a cancelled prompt never leaves keys
        // behind that nothing protects.
        do {
			try {
				pwd = pwdCallback.getPassword();
			}
			catch (final AOCancelledOperationException e) {
				final int op = AOUIFactory.showConfirmDialog(
					null,
					CertRequestMessages.getString("OperationSoft.5"), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.6"), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE
				);
				if (op == JOptionPane.YES_OPTION) {
					LOGGER.severe("ERR-230: Proceso cancelado por el usuario al pedirle contrasena: " + e); //$NON-NLS-1$
					IntermediateSvrUtil.sendData(
						("ERR-230: " + ServiceErrorMessages.getString("OperationSoft.16")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
						intermediateSrvUrl,
						intermediateSvrCertEncDataId,
						desKey
					);
					return;
				}
			}
        } while (pwd == null || pwd.length < 1);

		// Generamos el par de claves
        final KeyPair kp;
		try {
			kp = CryptoUtil.generateKeyPair(
		       keyLen,
		       null
		    );
		}
		catch (final NoSuchAlgorithmException e) {
			LOGGER.severe("ERR-201: Error generando el par de claves: " + e); //$NON-NLS-1$
        	IntermediateSvrUtil.sendData(
    			("ERR-201: " + ServiceErrorMessages.getString("OperationSoft.1")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
    			intermediateSrvUrl,
    			intermediateSvrCertEncDataId,
    			desKey
    		);
        	return;
		}
        if (CertRequest.DEBUG) {
        	LOGGER.info("Generado el par de claves correctamente"); //$NON-NLS-1$
        }

		// Only SPKAC is handled; any other CSR type is reported as ERR-203 once the key pair has
		// already been generated.
		if (CsrType.SPKAC.equals(csrType)) {

	        // Creamos el objeto con la SPKAC
			final byte[] spkac;
			try {
				spkac = CryptoUtil.encodeSpkac(kp);
			}
			catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException
					| InvalidKeySpecException | SignatureException | IOException e) {
				LOGGER.severe("ERR-202: Error final generando el SPKAC: " + e); //$NON-NLS-1$
	        	IntermediateSvrUtil.sendData(
	    			("ERR-202: " + ServiceErrorMessages.getString("OperationSoft.2")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
	    			intermediateSrvUrl,
	    			intermediateSvrCertEncDataId,
	    			desKey
	    		);
				return;
			}

			if (CertRequest.DEBUG) {
		    	LOGGER.info("Generado el CSR correctamente"); //$NON-NLS-1$
			}

			// Creamos el PKCS#8 protegido con la contrasena
			final String pkcs8;
			try {
				// The private key is stored only as Base64 of a PKCS#8 encrypted with the user's
				// password; this is what is written to the local database.
				pkcs8 = Base64.encode(
					CryptoUtil.encodePkcs8(
						kp.getPrivate(),
						pwd
					)
				);
			}
			catch (final InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException |
					NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
					BadPaddingException | InvalidParameterSpecException | IOException e) {
				LOGGER.log(Level.SEVERE, "ERR-204: Error generando el PKCS#8: " + e, e); //$NON-NLS-1$
	        	IntermediateSvrUtil.sendData(
	    			("ERR-204: " + ServiceErrorMessages.getString("OperationSoft.4")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
	    			intermediateSrvUrl,
	    			intermediateSvrCertEncDataId,
	    			desKey
	    		);
				return;
			}

			if (CertRequest.DEBUG) {
		    	LOGGER.info("Generado el PKCS#8 correctamente"); //$NON-NLS-1$
			}

	        // Almacenamos el PKCS#8 en BBDD local
			try {
				// The key record has to be stored before the SPKAC is sent; the later install step
				// finds it by the public key.
				DaoFactory.getDao().storePrivateKey(
					pkcs8,
					kp.getPublic()
				);
			}
			catch (final SQLException e) {
				LOGGER.severe("ERR-205: Error almacenando el PKCS#8: " + e); //$NON-NLS-1$
	        	IntermediateSvrUtil.sendData(
	    			("ERR-205: " + ServiceErrorMessages.getString("OperationSoft.5")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
	    			intermediateSrvUrl,
	    			intermediateSvrCertEncDataId,
	    			desKey
	    		);
				return;
			}

			// Cerramos la base de datos vinculada al usuario para que no quede acceso a nada
			DaoFactory.getDao().close();

			if (CertRequest.DEBUG) {
				LOGGER.info("PKCS#8 almacenado correctamente en BBDD local"); //$NON-NLS-1$
			}

			// Enviamos la SPKAC al servidor intermedio
			IntermediateSvrUtil.sendData(
				spkac,
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			if (CertRequest.DEBUG) {
				LOGGER.info("CSR enviado al servidor intermedio"); //$NON-NLS-1$
			}

			if (CertRequest.DEBUG) {
				LOGGER.warning("Modo de depuracion activado, se escribiran los datos en el directorio temporal"); //$NON-NLS-1$
				// In debug mode the encrypted PKCS#8 and the SPKAC are written to a temporary file
				// that is never deleted. A failed write is only logged.
				final File tmpFile = File.createTempFile("FNMT_REQUEST_DATA_", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
				try (OutputStream fos = new FileOutputStream(tmpFile)) {
					fos.write(
						(
							"BASE64 SPKAC\r\n" //$NON-NLS-1$
							+ Base64.encode(spkac)
							+ "\r\n\r\n" //$NON-NLS-1$
							+ "BASE64 PKCS#8\r\n" //$NON-NLS-1$
							+ pkcs8
						).getBytes()
					);
					fos.flush();
					LOGGER.info("Datos de depuracion guardados en: " + tmpFile.getAbsolutePath()); //$NON-NLS-1$
				}
				catch (final Exception e) {
					LOGGER.warning("No se han podido escribir los datos de depuracion: " + e); //$NON-NLS-1$
				}
				LOGGER.info("Clave publica generada:\n" + kp.getPublic()); //$NON-NLS-1$
			}
		}
		else {
			LOGGER.severe("ERR-203: No se soportan los CSR de tipo " + csrType); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-203: " + ServiceErrorMessages.getString( //$NON-NLS-1$
					"OperationSoft.3", //$NON-NLS-1$
					csrType.toString()
				)).getBytes(),
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
		}
	}

	@Override
	protected void doInstallSoft(final X509Certificate userCert,
			                     final X509Certificate[] userCertPath,
								 final PrivateKey userKey,
								 final URL intermediateSrvUrl,
								 final String desKey,
								 final String intermediateSvrCertEncDataId) throws IOException {

		// Solicitamos la contrasena para proteger el PKCS#12 (por tanto, es la contrasena con la que
		// desciframos el registro de la clave privada).
		char[] pwd = null;
		do {
			try {
				pwd = getKeyPasswordCallback().getPassword();
			}
			catch (final AOCancelledOperationException e) {
				// Si se cancela, confirmamos con el usuario si desea abandonar el proceso
				final int op = AOUIFactory.showConfirmDialog(
					null,
					CertRequestMessages.getString("OperationSoft.5"), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.6"), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE
				);
				if (op == JOptionPane.YES_OPTION) {
					LOGGER.info("ERR-231: El usuario ha cancelado el proceso de descarga cuando se le solicitaba la contrasena: " + e); //$NON-NLS-1$
					IntermediateSvrUtil.sendData(
						("ERR-231: " + ServiceErrorMessages.getString("OperationSoft.17")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
						intermediateSrvUrl,
						intermediateSvrCertEncDataId,
						desKey
					);
					return;
				}
			}
		} while (pwd == null);

		// Preguntamos si desea exportar un PKCS#12
		File p12 = null;
		final int op = AOUIFactory.showConfirmDialog(
			null,
			CertRequestMessages.getString("OperationSoft.0"), //$NON-NLS-1$
			CertRequestMessages.getString("OperationSoft.1"), //$NON-NLS-1$
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE
		);
		if (op == JOptionPane.YES_OPTION) {

			// Generamos el PKCS#12
			final byte[] p12Bytes;
			try {
				p12Bytes = CryptoUtil.encodePkcs12(
					new KeyStore.PrivateKeyEntry(
						userKey,
						CertPathUtil.buildCertPath(userCertPath)
					),
					pwd
				);
			}
			catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException | IOException e) {
				LOGGER.log(Level.SEVERE, "ERR-209: No se ha podido crear el PKCS#12: " + e, e); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
					("ERR-209: " + ServiceErrorMessages.getString("OperationSoft.6")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
					intermediateSrvUrl,
					intermediateSvrCertEncDataId,
					desKey
				);
				return;
			}

			if (CertRequest.DEBUG) {
				final StringBuilder b = new StringBuilder();
				b.append("Cadena de certificados generada para la copia de seguridad:\n"); //$NON-NLS-1$

				for (final X509Certificate c : CertPathUtil.buildCertPath(userCertPath)) {
					b.append(c.getSubjectX500Principal()).append("\n"); //$NON-NLS-1$
				}
				LOGGER.info(b.toString());
			}

			// Guardamos el PKCS#12 en disco
			boolean savedPkcs12 = false;
			// The save dialog repeats until a file is saved or the user confirms giving up on the
			// backup. An I/O error always asks again. If the user declines to give up, p12 stays
			// null and the dialog opens again.
			do {
				try {
					p12 = AOUIFactory.getSaveDataToFile(
						p12Bytes,
						CertRequestMessages.getString("OperationSoft.3"), //$NON-NLS-1$
						null,
						CryptoUtil.getAlias(userCert).replaceAll("[\\\\/:*?\"<>|]", "_") + ".p12",  //$NON-NLS-1$//$NON-NLS-2$
						Collections.singletonList(
							new GenericFileFilter(
								new String[] { "pfx", "p12" }, //$NON-NLS-1$ //$NON-NLS-2$
								CertRequestMessages.getString("OperationSoft.4") //$NON-NLS-1$
							)
						),
						null
					);
				}
				catch(final AOCancelledOperationException e) {
					final int opcion = AOUIFactory.showConfirmDialog(
						null,
						CertRequestMessages.getString("OperationSoft.16"), //$NON-NLS-1$
						CertRequestMessages.getString("OperationSoft.17"), //$NON-NLS-1$
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE
					);
					if (opcion == JOptionPane.YES_OPTION) {
						savedPkcs12 = true;
						LOGGER.info("El usuario ha cancelado la creacion de la copia de seguridad: " + e); //$NON-NLS-1$
					}
				}
				catch (final IOException e) {
					// Si hay error durante el guardado, se vuelve a pedir donde guardar
					LOGGER.log(Level.SEVERE, "Error creando la copia de seguridad PKCS#12 en disco: " + e, e); //$NON-NLS-1$
					AOUIFactory.showMessageDialog(
						null,
						CertRequestMessages.getString("OperationSoft.7"), //$NON-NLS-1$
						CertRequestMessages.getString("OperationSoft.8"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE
					);
					savedPkcs12 = false;
				}
				// Si se guardo, damos mensaje de exito y continuamos
				if (p12 != null) {
					LOGGER.info("Copia de seguridad PKCS#12 guardada en: " + p12.getAbsolutePath()); //$NON-NLS-1$
					AOUIFactory.showMessageDialog(
						null,
						CertRequestMessages.getString("OperationSoft.18", p12.getAbsolutePath()), //$NON-NLS-1$
						CertRequestMessages.getString("OperationSoft.1"), //$NON-NLS-1$
						JOptionPane.INFORMATION_MESSAGE
					);
					savedPkcs12 = true;
				}
			} while (!savedPkcs12);
		}

		LOGGER.info("Se instalaran las claves en el sistema operativo y en los navegadores"); //$NON-NLS-1$
		final KeyInstaller installer = KeyInstallerFactory.getKeyInstaller();
		try {
			installer.install(
				userKey,
				userCertPath
			);
		}
		catch(final IOException e1) {
			// With no saved PKCS#12 there is nothing to open for a manual install, so the failure
			// is reported straight away.
			if (p12 == null) {
				LOGGER.log(Level.SEVERE, "ERR-212: Ha fallado la instalacion programatica del certificado: " + e1, e1); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
					("ERR-212: " + ServiceErrorMessages.getString("OperationSoft.8")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
					intermediateSrvUrl,
					intermediateSvrCertEncDataId,
					desKey
				);
				return;
			}
			LOGGER.log(Level.SEVERE, "ERR-210: Ha fallado la instalacion programatica del certificado y se ha iniciado la manual: " + e1, e1); //$NON-NLS-1$
			// Si la instalacion no pudo hacerse, abrimos el PKCS#12 guardado para que el usuario
			// lo instale manualmente.
			try {
				// Opening the file hands installation to the desktop's handler. The flow then
				// carries on to Firefox, the key deletion and the OK result, even though the
				// programmatic install did fail.
				Desktop.getDesktop().open(p12);
			}
			catch (final IOException e2) {
				LOGGER.log(Level.SEVERE, "ERR-211: Ha fallado la instalacion (tanto manual como programatica) del certificado: " + e2, e2); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
					("ERR-211: " + ServiceErrorMessages.getString("OperationSoft.7")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
					intermediateSrvUrl,
					intermediateSvrCertEncDataId,
					desKey
				);
				return;
			}
		}

		// Si no tenemos instalado Firefox no tenemos mas tareas
		if (!Util.isFirefoxInstalled()) {
			LOGGER.warning("Mozilla Firefox no se encuentra instalado en el equipo, la instalacion del certificado no se realizara en este navegador"); //$NON-NLS-1$

			// Si no hubo error, borramos el registro de la clave almacenada
			try {
				// The key record is deleted with the password only after the system install; a
				// failed delete is logged but still ends in OK.
				DaoFactory.getDao().deletePrivateKey(
					userCert.getPublicKey(),
					pwd
				);
			}
			catch (final SQLException e) {
				LOGGER.log(Level.SEVERE, "Error borrando la clave de la base de datos: " + e, e); //$NON-NLS-1$
			}

			// Cerramos la base de datos vinculada al usuario para que no quede acceso a nada
			// y se pueda recuperar al volver a comprar un certificado
			DaoFactory.getDao().close();

			IntermediateSvrUtil.sendData(
				OK_RESULT.getBytes(),
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);

			LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
			return;
		}

		// The Firefox install runs only when Firefox is detected. Any exception here stops the
		// flow before the key record is deleted, so the record stays in the database.
		try {
			installMozilla(
				installer,
				userKey,
				userCertPath
			);
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "ERR-213: Ha fallado la instalacion programatica del certificado en Firefox: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-213: " + ServiceErrorMessages.getString("OperationSoft.9")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			return;
		}

        // Si no hubo error, borramos el registro de la clave almacenada
		try {
			DaoFactory.getDao().deletePrivateKey(
				userCert.getPublicKey(),
				pwd
			);
		}
		catch (final SQLException e) {
			LOGGER.log(Level.SEVERE, "Error borrando la clave de la base de datos: " + e, e); //$NON-NLS-1$
		}

		// Cerramos la base de datos vinculada al usuario para que no quede acceso a nada
		// y se pueda recuperar al volver a comprar un certificado
		DaoFactory.getDao().close();

		// Todo ha ido correctamente, lo enviamos al servicio
		IntermediateSvrUtil.sendData(
			OK_RESULT.getBytes(),
			intermediateSrvUrl,
			intermediateSvrCertEncDataId,
			desKey
		);

		LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
	}

	/** Instala la clave y su cadena de certificados en Firefox.
	 * @param installer Instalador de claves del sistema.
	 * @param userKey Clave privada.
	 * @param userCertPath Cadena de certificados.
	 * @throws IOException Si no se puede completar la instalaci&oacute;n. */
	protected void installMozilla(final KeyInstaller installer, final PrivateKey userKey,
			                      final X509Certificate[] userCertPath) throws IOException {
		installer.installMozilla(userKey, userCertPath);
	}

	@Override
	protected void doInstallHard(final X509Certificate userCert,
            			         final X509Certificate[] userCertPath,
								 final URL intermediateSrvUrl,
								 final String desKey,
								 final String intermediateSvrCertEncDataId) throws IOException {
		// Only a null certificate is rejected; a null path reaches CertPathUtil further on.
		if (userCert == null) {
			throw new IllegalArgumentException(
				"El certificado a instalar no puede ser nulo" //$NON-NLS-1$
			);
		}

		// Recuperamos de la BBDD el CKA_ID con el que se almacenaron las claves en la tarjeta
		String ckaId = ""; //$NON-NLS-1$
		try {
			ckaId = DaoFactory.getDao().getCkaId(
				Pkcs11Util.getPublicKeyHash(
					userCert.getPublicKey()
				)
			);
		}
		catch (final Exception e) {
			// Si no se pudo recuperar el CKA_ID lo dejamos tal cual
			LOGGER.log(Level.SEVERE, "No se ha podido recuperar el CKA_ID de las claves en tarjeta: " + e, e); //$NON-NLS-1$
		}

		// Si no tenemos tarjeta, esperamos a que haya o se cancele
		if (!new CardUtil().waitForCard()) {
			LOGGER.warning("ERR-221: Se ha cancelado la operacion por no disponer de tarjeta inteligente compatible o lector de tarjetas"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-221: " + ServiceErrorMessages.getString("OperationSoft.15")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			return;
		}

		// Convertimos el CKA_ID a hexadecimal
		String ckaIdHex = String.format("%x", new BigInteger(1, ckaId.getBytes(Charset.defaultCharset()))); //$NON-NLS-1$

        if (CertRequest.DEBUG) {
            LOGGER.info("CKA_ID recuperado: " + ckaId + " (en hexadecimal: " + ckaIdHex + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Cargamos la tarjeta con un CKA_ID especifico
        final KeyStore p11Ks;
        try {
			p11Ks = Pkcs11Util.loadPkcs11(
				new UIPasswordCallback(
					CertRequestMessages.getString("KeyInstallerCardExternal.1") //$NON-NLS-1$
				),
				null,
				ckaIdHex
			);
		}
        catch (final IOException e) {
        	LOGGER.log(Level.SEVERE, "ERR-215: No se ha podido acceder a la tarjeta: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-215: " + ServiceErrorMessages.getString("OperationSoft.11")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			return;
		}
        catch (final KeyStoreException e) {
        	// Preguntamos al usuario si desea reintentar el acceso a la tarjeta
    		LOGGER.log(Level.SEVERE, "ERR-226: No se ha podido acceder a la tarjeta: " + e, e); //$NON-NLS-1$
    		final int op = AOUIFactory.showConfirmDialog(
				null,
				CertRequestMessages.getString("OperationSoft.12"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.13"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE
			);
    		if (op != JOptionPane.YES_OPTION) {
        		IntermediateSvrUtil.sendData(
    				("ERR-226: " + ServiceErrorMessages.getString("OperationSoft.11")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
    				intermediateSrvUrl,
    				intermediateSvrCertEncDataId,
    				desKey
    			);
        		return;
    		}
    		// Retrying calls this method again from the start, so the CKA_ID is read once more and
    		// the card is awaited again.
    		doInstallHard(
				userCert,
				userCertPath,
				intermediateSrvUrl,
				desKey,
            	intermediateSvrCertEncDataId
    		);
    		return;
		}

        // Recuperamos la clave, si existe
        final PrivateKey key;
        try {
			// Keys on the card are looked up by the plain CKA_ID as the alias, while the keystore
			// was loaded using its hex form.
			key = (PrivateKey) p11Ks.getKey(
				ckaId,
				null
			);
		}
        catch (final NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
        	LOGGER.log(Level.SEVERE, "ERR-216: No se ha podido acceder a la clave privada ya existente en la tarjeta: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-216: " + ServiceErrorMessages.getString("OperationSoft.12")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			return;
		}

        // Si no encontramos la clave, posiblemente sea otra tarjeta, y preguntamos si reintentar
        if (key == null) {
    		final int op = AOUIFactory.showConfirmDialog(
				null,
				CertRequestMessages.getString("OperationSoft.10"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.11"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE
			);
    		if (op == JOptionPane.YES_OPTION) {
    			doInstallHard(
					userCert,
					userCertPath,
					intermediateSrvUrl,
					desKey,
	            	intermediateSvrCertEncDataId
        		);
        		return;
    		}
    		LOGGER.severe("ERR-217: No se ha encontrado la clave en la tarjeta, posiblemente sea una tarjeta distinta"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-217: " + ServiceErrorMessages.getString("OperationSoft.13")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			return;
        }

        // Insertamos el certificado de usuario junto a la clave en la tarjeta
		try {
			// Only the user's certificate is written next to the key, not the whole chain.
			p11Ks.setKeyEntry(
				ckaId,
				key,
				null,
				new X509Certificate[] {
						CertPathUtil.getUserCert(userCertPath)
				}
			);
		}
		catch (final KeyStoreException e) {
			LOGGER.log(Level.SEVERE, "ERR-218: No se ha podido insertar el certificado en la tarjeta: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-218: " + ServiceErrorMessages.getString("OperationSoft.14")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
			return;
		}

		if (CertRequest.DEBUG) {
        	LOGGER.info("Certificado correctamente instalado en la tarjeta inteligente"); //$NON-NLS-1$
        }

		// Eliminamos el registro del CKA_ID de la BBDD
		DaoFactory.getDao().deleteCkaId(
			userCert.getPublicKey()
		);

		// Cerramos la base de datos vinculada al usuario para que no quede acceso a nada
		// y se pueda recuperar al volver a comprar un certificado
		DaoFactory.getDao().close();

		// Todo ha ido correctamente, lo enviamos al servicio
		IntermediateSvrUtil.sendData(
			OK_RESULT.getBytes(),
			intermediateSrvUrl,
			intermediateSvrCertEncDataId,
			desKey
		);

		LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
	}
}
