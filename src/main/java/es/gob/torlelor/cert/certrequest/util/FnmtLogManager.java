package es.gob.torlelor.cert.certrequest.util;

import es.gob.afirma.core.misc.Platform;
import es.gob.torlelor.cert.certrequest.CertRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Gestor del registro a fichero de las aplicaciones. */
public final class FnmtLogManager {

	private static final Logger LOGGER = Logger.getLogger(FnmtLogManager.class.getName());

	/** Tama&ntilde;o m&aacute;ximo de cada fichero de registro. */
	private static final int LOG_MAX_SIZE = 1024 * 1024;

	/** Aplicaciones que pueden registrar su actividad. */
	public enum App {
		/** Aplicaci&oacute;n de solicitud de certificados. */
		CERTREQUEST
	}

	private FnmtLogManager() {
		// No instanciable
	}

	/** Instala un fichero de registro para la aplicaci&oacute;n en su directorio de usuario.
	 * Si otro proceso est&aacute; usando ya el fichero, se usa otro con un n&uacute;mero distinto.
	 * @param app Aplicaci&oacute;n que registra.
	 * @throws IOException Cuando no se puede crear el fichero de registro. */
	public static void install(final App app) throws IOException {
		final File dir = new File(CertRequest.APPLICATION_HOME);
		// Hiding is attempted only when this call creates the directory. An existing directory
		// keeps its attributes.
		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				throw new IOException("No se ha podido crear el directorio de registro: " + dir); //$NON-NLS-1$
			}
			// Como el resto de la aplicacion, el directorio se oculta en Windows al crearlo
			if (Platform.OS.WINDOWS.equals(Platform.getOS())) {
				try {
					// NOFOLLOW_LINKS sets the attribute on the directory itself. A failure is
					// logged and logging still starts.
					Files.setAttribute(dir.toPath(), "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS); //$NON-NLS-1$
				}
				catch (final IOException e) {
					LOGGER.warning("No se ha podido establecer el directorio de la aplicacion como oculto: " + e); //$NON-NLS-1$
				}
			}
		}
		// java.util.logging replaces %u with a number that avoids a file held by another process,
		// e.g. CERTREQUEST0.log, then CERTREQUEST1.log. The limit is 1048576 bytes with a count of
		// 1, and existing content is appended to.
		final FileHandler handler = new FileHandler(
			dir.getAbsolutePath() + File.separator + app.name() + "%u.log", //$NON-NLS-1$
			LOG_MAX_SIZE,
			1,
			true
		);
		handler.setFormatter(new SimpleFormatter());
		// The handler is attached to the root logger so every logger in the process writes to the
		// file. Uninstall closes it before deleting the directory.
		Logger.getLogger("").addHandler(handler); //$NON-NLS-1$
	}
}
