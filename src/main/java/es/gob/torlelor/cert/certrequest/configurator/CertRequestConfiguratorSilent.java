package es.gob.torlelor.cert.certrequest.configurator;

import es.gob.torlelor.cert.certrequest.CertRequest;
import es.gob.torlelor.cert.certrequest.DaoFactory;
import es.gob.torlelor.cert.certrequest.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** Instalaci&oacute;n y desinstalaci&oacute;n de la aplicaci&oacute;n para el usuario, sin
 * di&aacute;logos. */
public final class CertRequestConfiguratorSilent {

	private static final Logger LOGGER = Logger.getLogger(CertRequestConfiguratorSilent.class.getName());

	private CertRequestConfiguratorSilent() {
		// No instanciable
	}

	/** Crea el directorio de la aplicaci&oacute;n del usuario y su base de datos de claves.
	 * @throws IllegalStateException Si no se puede completar la configuraci&oacute;n. */
	public static void install() {
		// Only creates the directory when it is absent. An existing directory is reused, and a
		// failed mkdirs stops the install with IllegalStateException.
		final File appDir = new File(CertRequest.APPLICATION_HOME);
		// El gestor de registro crea el directorio (oculto en Windows) al iniciar la aplicacion
		if (!appDir.isDirectory() && !appDir.mkdirs()) {
			throw new IllegalStateException("No se ha podido crear el directorio de la aplicacion: " + appDir); //$NON-NLS-1$
		}
		// Se crea la base de datos de claves, si no existia ya
		DaoFactory.getDao().close();
		// The key database is created by opening and then closing the DAO. The connection is not
		// held, so uninstall can delete the directory later.
		LOGGER.info("Aplicacion configurada en: " + appDir.getAbsolutePath()); //$NON-NLS-1$
	}

	/** Elimina las preferencias y el directorio de la aplicaci&oacute;n del usuario. */
	public static void uninstall() {
		// Preferences are cleared first. A failure here is only logged, so the directory is still
		// removed.
		try {
			PreferencesManager.clearAll();
			PreferencesManager.flush();
		}
		catch (final Exception e) {
			LOGGER.warning("No se han podido eliminar las preferencias de la aplicacion: " + e); //$NON-NLS-1$
		}

		// Se liberan los ficheros de registro antes de borrar el directorio que los contiene
		for (final Handler handler : Logger.getLogger("").getHandlers()) { //$NON-NLS-1$
			// Only FileHandler instances on the root logger are closed, because they hold the log
			// files inside the directory. Other handlers keep working.
			if (handler instanceof FileHandler) {
				handler.close();
			}
		}

		final Path appDir = new File(CertRequest.APPLICATION_HOME).toPath();
		// A missing directory means there is nothing to delete, so the method returns without
		// logging.
		if (!Files.exists(appDir)) {
			return;
		}
		try (final Stream<Path> paths = Files.walk(appDir)) {
			// Reverse order visits children before their parents, e.g. "home/x/a.log" before
			// "home/x" before "home". Each directory is therefore empty when its turn comes.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		catch (final IOException e) {
			LOGGER.warning("No se ha podido eliminar el directorio de la aplicacion: " + e); //$NON-NLS-1$
		}
	}
}
