package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.keystores.AOKeyStore;
import es.gob.afirma.keystores.AOKeyStoreManager;
import es.gob.afirma.keystores.AOKeyStoreManagerFactory;
import es.gob.afirma.keystores.AOKeystoreAlternativeException;
import es.gob.afirma.keystores.mozilla.NssKeyStoreManager;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

/** Instala una clave y su certificado en NSS de Linux. */
final class KeyInstallerLinux extends KeyInstaller {

	static {
		// Desactivamos la carga del PKCS#11 nativo de DNI Electronico
		System.setProperty("es.gob.afirma.keystores.mozilla.IncludeNativeDniePkcs11", Boolean.FALSE.toString()); //$NON-NLS-1$
		// Forzamos el reinicio de los almacenes
		System.setProperty("es.gob.afirma.keystores.ForceReset", Boolean.TRUE.toString()); //$NON-NLS-1$
	}

	/**
	 * Exact text that the -linuxmozadd child process writes to FNMT-UTIL.log on success; the
	 * parent compares the trimmed log content against it, so both sides must use this same
	 * constant.
	 */
	private static final String OK_RESULT = "OK"; //$NON-NLS-1$

	/**
	 * The parent and the child process both build this path, so they read and write the same file.
	 * It depends on CertRequest.APPLICATION_HOME being equal in both JVMs.
	 */
	private static String getUtilLogFile() {
		return CertRequest.APPLICATION_HOME + "/FNMT-UTIL.log"; //$NON-NLS-1$
	}

	/**
	 * Installs into the shared NSS database. If an alias already holds a certificate equal to the
	 * user certificate, it returns with only a warning, so running it again for the same
	 * certificate does not add a duplicate entry.
	 */
	@Override
	void install(final PrivateKey participatingKey, final X509Certificate[] participatingHierarchy) throws IOException {

		// Obtenemos el almacen de claves NSS compartido.
		final AOKeyStoreManager ksm;
		try {
			ksm = AOKeyStoreManagerFactory.getAOKeyStoreManager(
				AOKeyStore.SHARED_NSS,
				null,
				"FNMT-SHARED", //$NON-NLS-1$
				AOKeyStore.SHARED_NSS.getStorePasswordCallback(null),
				null // parentComponent
			);
		}
		catch (final AOKeystoreAlternativeException e) {
			throw new IOException("Error obteniendo el almacen NSS de Linux: " + e); //$NON-NLS-1$
		}
		final KeyStore nss = ksm.getKeyStore();
		if (nss == null) {
			throw new IOException("Error obteniendo el almacen NSS de Linux"); //$NON-NLS-1$
		}

		// Comprobaremos que no estuviera ya el certificado instalado
		try {
			final Enumeration<String> aliases = nss.aliases();
			while (aliases.hasMoreElements()) {
				// Compares every alias with the user certificate taken from the hierarchy. If
				// getCertificate returns null for an alias, this line throws a
				// NullPointerException.
				if (nss.getCertificate(aliases.nextElement()).equals(CertPathUtil.getUserCert(participatingHierarchy))) {
					LOGGER.warning("El certificado ya estaba en el almacen de Linux"); //$NON-NLS-1$
					return;
				}
			}
		}
		catch (final KeyStoreException e) {
			throw new IOException("Error comprobando si el certificado ya existia en el almacen de Firefox: " + e); //$NON-NLS-1$
		}

		// Instalamos el certificado y su clave de firma como una nueva entrada del llavero
		try {
			// The alias is the CN of the user certificate. The entry uses a null password and
			// stores the full chain that CertPathUtil builds.
			nss.setKeyEntry(
				AOUtil.getCN(CertPathUtil.getUserCert(participatingHierarchy)),
				participatingKey,
				null, // password
				CertPathUtil.buildCertPath(participatingHierarchy)
			);
		}
    	catch (final KeyStoreException e) {
    		throw new IOException("Error instalando el certificado en el almacen de Linux: " + e, e); //$NON-NLS-1$
		}

    	// Cerramos la conexion con la base de datos
    	DaoFactory.getDao().close();

    	// Cerramos el llavero de NSS
    	unloadNss();

	}

	@Override
	void installMozilla(final PrivateKey participatingKey, final X509Certificate[] participatingHierarchy) {
		// Este procedimiento no esta soportado en Linux
		throw new UnsupportedOperationException();
	}

	/**
	 * Prefers a jre/bin/java bundled next to the running JAR. It falls back to the plain command
	 * "java", which is resolved through PATH, when the JAR path cannot be obtained or that file is
	 * missing.
	 */
	private static String getJavaPath() {
		String jarPath = null;
		try {
			jarPath = Util.getJarPath();
		}
		catch (final UnsupportedEncodingException e) {
			LOGGER.warning("No se ha podido obtener la ruta hacia el JRE actual: " + e); //$NON-NLS-1$
			return "java"; //$NON-NLS-1$
		}
		final String javaFilePath = new File(jarPath).getParent() + "/jre/bin/" + "java"; //$NON-NLS-1$ //$NON-NLS-2$
		if (new File(javaFilePath).isFile()) {
			LOGGER.info("Se usara Java en la siguiente ruta: " + javaFilePath); //$NON-NLS-1$
			return javaFilePath;
		}
		LOGGER.severe("No se ha encontrado Java en la ruta '" + javaFilePath + "', se intentara usar el Java de sistema"); //$NON-NLS-1$ //$NON-NLS-2$
		return "java"; //$NON-NLS-1$
	}

	/**
	 * Runs the Mozilla installation in a separate JVM (the -linuxmozadd entry point, see main).
	 * The child writes its result to the log file, and the parent reads it after the child
	 * finishes. Anything other than "OK" becomes the message of the IOException.
	 */
	static void installMozilla(final String dataB64) throws IOException {
		final String certRqProgramFile = Util.getJarPath();
		if (!new File(certRqProgramFile).isFile()) {
			throw new IOException("No se ha encontrado el JAR auxiliar: " + certRqProgramFile); //$NON-NLS-1$
		}
		final String javaProgramFile = getJavaPath();
		if (CertRequest.DEBUG) {
			LOGGER.info(
					"Se ejecutara el siguiente comando para la instalacion en Mozilla sobre Linux: " + //$NON-NLS-1$
					javaProgramFile + " -jar " + certRqProgramFile + ' ' + "-linuxmozadd" + ' ' + dataB64 //$NON-NLS-1$ //$NON-NLS-2$
			);
		}

		// Cerramos la conexion con la base de datos
		DaoFactory.getDao().close();
		// The database connection is closed before the child starts so the child can open the same
		// database itself. The child's stdout and stderr are not read; its result is taken only
		// from the log file.
		final Process p = new ProcessBuilder(
			javaProgramFile,
			"-jar", certRqProgramFile, "-linuxmozadd", dataB64 //$NON-NLS-1$ //$NON-NLS-2$
		).start();
		try {
			p.waitFor();
		}
		catch (final InterruptedException e) {
			throw new IOException(e);
		}

		// Cargamos el contenido del resultado que se ha generado en el registro
		if (CertRequest.DEBUG) {
			LOGGER.info("Terminada la espera de instalacion de Firefox"); //$NON-NLS-1$
		}
		// Files.readAllBytes throws an IOException if the child never wrote the log file. The
		// child's exit code is not checked.
		final Path logFilePath = Paths.get(getUtilLogFile());
		final String logFileContent = new String(Files.readAllBytes(logFilePath), StandardCharsets.UTF_8);
		if (!CertRequest.DEBUG) {
			// The log is deleted at JVM exit only outside debug mode. Until then it stays on disk,
			// so a later run overwrites it.
			logFilePath.toFile().deleteOnExit();
		}
		else {
			LOGGER.info("Se mantiene el log de instalacion de Firefox por estar en modo de depuracion: " + logFilePath.toFile().getAbsolutePath()); //$NON-NLS-1$
		}
		if (!OK_RESULT.equals(logFileContent.trim())) {
			throw new IOException(logFileContent);
		}
	}

	/** Instala el certificado recibido en Mozilla Firefox.
	 * @param args Solo se espera un argumento, con el certificado en formato GZIP y DER y codificado en Base64.
	 * En el fichero <code>FNMT-UTIL.log</code> del directorio de la aplicacion se volcara un mensaje
	 * indicando la finalización exitosa "<code>OK</code>" si todo se realizó correctamente. En otro caso, se incluira
	 * una traza*/
	public static void main(final String[] args) {

		// Holds "OK" on success or the full stack trace on failure. This becomes the whole log
		// content that the parent inspects.
		final StringBuilder out = new StringBuilder();

		try {
			if (args == null || args.length != 1) {
				throw new IllegalArgumentException("Es necesario proporcionar el certificado (y unicamente el certificado)"); //$NON-NLS-1$
			}
			installMozillaStatic(args[0]);

			out.append(OK_RESULT);
		}
		catch (final Exception | Error e) {
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			out.append(sw.toString());
		}
		if (CertRequest.DEBUG) {
			LOGGER.info("La operacion termino con el resultado:\n" + out + "\nSe escribira este en el registro '" + getUtilLogFile() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try (OutputStream fos = new FileOutputStream(getUtilLogFile())) {
			// getBytes() uses the platform default charset, while the parent decodes the log as
			// UTF-8. A stack trace with non-ASCII text may come out garbled.
			fos.write(out.toString().getBytes());
			fos.flush();
		}
		catch (final IOException e2) {
			// If the log cannot be written, the result only reaches this logger. The parent will
			// then fail when it reads or compares the file.
			Logger.getAnonymousLogger().severe("No se ha podido escribir el log: " + e2 + "\r\n" + out.toString() + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (CertRequest.DEBUG) {
			LOGGER.info("Escrito el registro de operacion Firefox correctamente"); //$NON-NLS-1$
		}

		// Forzamos la finalizacion completa del proceso
		System.exit(0);

	}

	/** Instala el certificado recibido en Mozilla Firefox.
	 * @param certB64Gzip Certificado en formato DER, comprimido en GZIP y codificado en Base64.
	 * @throws IOException Cuando ocurre un error durante la instalacion del certificado en Firefox. */
	public static void installMozillaStatic(final String certB64Gzip) throws IOException {

		// Comprobamos que estamos en un entorno Linux
		if (!Platform.OS.LINUX.equals(Platform.getOS())) {
			// Guards the Linux-only path because this method is public and can also be reached
			// directly through main.
			throw new IllegalStateException("Este tipo de instalacion es exclusiva para Linux"); //$NON-NLS-1$
		}

		// Obtenemos el certificado de la codificacion en Base64+GZIP.
		X509Certificate cert;
		try {
			// Input pipeline: Base64, then gunzip, then DER X.509 certificate. Any failure at any
			// stage is wrapped into a single IOException.
			final byte[] certDer = CryptoUtil.gunzipBytes(Base64.decode(certB64Gzip));
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certDer)); //$NON-NLS-1$
		}
		catch(final Exception e) {
			throw new IOException("Error obteniendo el certificado a partir de la entrada: " + e, e); //$NON-NLS-1$
		}

		// Solicitamos la contraseña de la clave privada almacenada para recuperarla
		RSAPrivateKey key = null;
		// The loop ends only once a password has been obtained. A wrong password followed by
		// "retry" keeps password null, which shows the dialog again.
		char[] password = null;
		// Dialogo de solicitud de contraseña con cache
		final PasswordCallback pkcs8PwdCallback = new UICachePasswordCallback(
			CertRequestMessages.getString("KeyInstallerLinux.3"), //$NON-NLS-1$
			null, null, true, null
		);
		do {
			try {
				password = pkcs8PwdCallback.getPassword();
				key = (RSAPrivateKey) DaoFactory.getDao().getPrivateKey(cert.getPublicKey(), password);
			}
			catch (final CryptoUtil.BadPkcs8PasswordException e) {
				// On a bad password, any answer other than Yes aborts; choosing Yes retries.
				if (AOUIFactory.showConfirmDialog(null, CertRequestMessages.getString("KeyInstallerLinux.2"), CertRequestMessages.getString("KeyInstallerLinux.3"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) { //$NON-NLS-1$ //$NON-NLS-2$
					throw new IOException("Operacion cancelada por el usuario tras una contrasena erronea", e); //$NON-NLS-1$
				}
				// Se olvida la contrasena erronea para volver a pedirla
				password = null;
				pkcs8PwdCallback.setPassword(null);
			}
			catch (final AOCancelledOperationException e) {
				// On cancel, the logic is inverted: confirming (Yes) aborts, and any other answer
				// reopens the password dialog.
				if (AOUIFactory.showConfirmDialog(null, CertRequestMessages.getString("KeyInstallerLinux.0"), CertRequestMessages.getString("KeyInstallerLinux.1"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) { //$NON-NLS-1$ //$NON-NLS-2$
					throw new IOException("Operacion cancelada por el usuario", e); //$NON-NLS-1$
				}
			}
			catch (final SQLException e) {
				throw new IOException("Error recuperando la clave privada: " + e, e); //$NON-NLS-1$
			}
		} while (password == null);

		// Borramos la clave de la base de datos
		try {
			// The private key is removed from the local database before the Firefox install is
			// attempted. If a later step fails, the key no longer exists in the database. A failed
			// deletion is only logged.
			DaoFactory.getDao().deletePrivateKey(cert.getPublicKey(), password);
		}
		catch (final SQLException e) {
			Logger.getAnonymousLogger().log(Level.SEVERE, "No se ha podido borrar la clave de la base de datos: " + e, e); //$NON-NLS-1$
		}

		// Cerramos la conexion con la base de datos
		DaoFactory.getDao().close();

		// Acudimos al almacen de Firefox
		final NssKeyStoreManager nssKsm = new NssKeyStoreManager(null, false);
		// Opens the user's Mozilla NSS profile store. Every exit path from this point calls
		// unloadNss so the NSS provider does not stay registered.
		nssKsm.init(AOKeyStore.MOZ_UNI, null, AOKeyStore.MOZ_UNI.getStorePasswordCallback(null), null, true);
		final KeyStore nss = nssKsm.getKeyStore();
		if (nss == null) {
		    unloadNss();
			throw new IOException("Error obteniendo el almacen NSS de Mozilla Firefox"); //$NON-NLS-1$
		}

		// Comprobaremos que no estuviera ya el certificado instalado
		try {
			final Enumeration<String> aliases = nss.aliases();
			while (aliases.hasMoreElements()) {
				// If the certificate is already present, the method returns without installing.
				// Its key has already been deleted from the database by this point.
				if (nss.getCertificate(aliases.nextElement()).equals(cert)) {
				    unloadNss();
					return;
				}
			}
		}
		catch (final KeyStoreException e) {
            unloadNss();
            throw new IOException("Error comprobando si el certificado ya existia en el almacen de Firefox: " + e, e); //$NON-NLS-1$
		}

		// Instalamos el certificado y su clave de firma como una nueva entrada del llavero
		try {
			// The chain is built from the user certificate alone, because no issuer certificates
			// come through the command-line argument.
			nss.setKeyEntry(
				AOUtil.getCN(cert),
				key,
				null, // password
				CertPathUtil.buildCertPath(new X509Certificate[]{cert})
			);
		}
		catch (final KeyStoreException e) {
            unloadNss();
            throw new IOException("Error instalando el certificado en el almacen de Mozilla Firefox: " + e, e); //$NON-NLS-1$
		}

		unloadNss();
	}

	/**
	 * Removes every registered provider whose name contains "NSSCrypto-AFirma" and logs it out, so
	 * that a later load starts with a new NSS session. A failed logout is logged but does not stop
	 * the removal.
	 */
	private static void unloadNss() {
		for (final Provider p : Security.getProviders()) {
			if (p.getName().contains("NSSCrypto-AFirma")) { //$NON-NLS-1$
				Security.removeProvider(p.getName());
				if (p instanceof AuthProvider) {
					try {
						((AuthProvider)p).logout();
					}
					catch (final LoginException e) {
						LOGGER.warning("No se ha podido hacer logout del proveedor: " + e); //$NON-NLS-1$
					}
				}
				LOGGER.info("Eliminado el proveedor " + p.getName()); //$NON-NLS-1$
			}
		}
	}
}
