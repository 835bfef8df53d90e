package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.keystores.mozilla.MozillaKeyStoreUtilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/** Clase con m&eacute;todos de utilidad agrupados. */
final class Util {

	/** Referencia al fichero de log de la aplicaci&oacute;n. */
	private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

	/**
	 * Holds only static helpers, so instances are never created.
	 */
	private Util(){
		// No permitimos la instanciacion
	}

    /** Obtiene la ruta del fichero en el que se ejecuta el programa.
     * @return Ruta del fichero en el que se ejecuta el programa. */
    static String getJarPath() throws UnsupportedEncodingException {
        // The code source location is URL-encoded, for example spaces as "%20". It is decoded as
        // UTF-8 before building the File.
        return new File(URLDecoder.decode(KeyInstallerLinux.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8")).getAbsolutePath(); //$NON-NLS-1$
    }

	/** Obtiene la fecha de compilaci&oacute;n de la aplicaci&oacute;n formateada entre parentesis.
	 * @param filePath Ruta en la que se encuentra el fichero del que se quiere obtener la fecha.
	 * @return La fecha de compilaci&oacute;n de la aplicaci&oacute;n o cadena vac&iacute;a si no est&aacute;
	 * disponible. */
	static String getFileDateStr(final String filePath) {

		// Only Windows reports a date. Every other system gets an empty string.
		if (Platform.OS.WINDOWS.equals(Platform.getOS())) {

			final Path path = Paths.get(filePath);
			final BasicFileAttributes attributes;
			try {
				attributes = Files.readAttributes(path, BasicFileAttributes.class);
			}
			catch (final IOException e) {
				// A failure to read the attributes is not fatal. The caller just shows no date.
				LOGGER.warning("No se ha podido determinar la fecha de compilacion del programa: " + e); //$NON-NLS-1$
				return ""; //$NON-NLS-1$
			}
			final Date creationDate = new Date(attributes.creationTime().toMillis());
			// The file's creation time is used, formatted as day/month/year inside parentheses.
			return "(" + new SimpleDateFormat("dd/MM/yyyy").format(creationDate) + ")"; //$NON-NLS-1$ //$NON-NLS-2$

		}

		return ""; //$NON-NLS-1$

	}

	/** Determina si en este sistema Firefox est&aacute; instalado.
	 * @return Devuelve <code>true</code> si Firefox est&aacute; instalado, <code>false</code>
	 * en caso contrario. */
	static boolean isFirefoxInstalled() {
		try {
			// Firefox counts as installed only when a non-empty Mozilla profile directory is
			// found. Any exception counts as not installed.
			final String path = MozillaKeyStoreUtilities.getMozillaUserProfileDirectory();
			return path != null && !path.isEmpty();
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha encontrado el perfil de usuario de Mozilla: " + e); //$NON-NLS-1$
		}
		return false;
	}

}
