package es.gob.torlelor.cert.certrequest.util;

import es.gob.torlelor.cert.certrequest.CertRequest;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Gestor del registro a fichero de las aplicaciones. */
public final class FnmtLogManager {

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
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("No se ha podido crear el directorio de registro: " + dir); //$NON-NLS-1$
		}
		final FileHandler handler = new FileHandler(
			dir.getAbsolutePath() + File.separator + app.name() + "%u.log", //$NON-NLS-1$
			LOG_MAX_SIZE,
			1,
			true
		);
		handler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(handler); //$NON-NLS-1$
	}
}
