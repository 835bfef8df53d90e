package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.http.UrlHttpManagerFactory;
import es.gob.afirma.core.misc.http.UrlHttpMethod;
import es.gob.afirma.core.ui.AOUIFactory;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/** Comprobaci&oacute;n de nuevas versiones de la aplicaci&oacute;n. */
final class Updater {

	private static final Logger LOGGER = Logger.getLogger(Updater.class.getName());

	/** Preferencia con la URL de la que se lee el n&uacute;mero de la &uacute;ltima versi&oacute;n. */
	static final String PREFERENCE_UPDATE_VERSION_URL = "updateVersionUrl"; //$NON-NLS-1$

	/** Preferencia con la URL de la p&aacute;gina de descarga de la &uacute;ltima versi&oacute;n. */
	static final String PREFERENCE_UPDATE_SITE_URL = "updateSiteUrl"; //$NON-NLS-1$

	/** Tiempo m&aacute;ximo, en milisegundos, de espera por la versi&oacute;n publicada. */
	private static final long UPDATE_CHECK_TIMEOUT = 10000;

	private static final String CURRENT_VERSION;
	static {
		final Properties p = new Properties();
		try (final InputStream is = Updater.class.getResourceAsStream("/version.properties")) { //$NON-NLS-1$
			p.load(is);
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha podido leer la version de la aplicacion: " + e); //$NON-NLS-1$
		}
		// A missing or unreadable resource leaves version "0", so any published version counts as
		// newer.
		CURRENT_VERSION = p.getProperty("version", "0"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Updater() {
		// No instanciable
	}

	/** Obtiene la versi&oacute;n actual de la aplicaci&oacute;n.
	 * @return Texto de la versi&oacute;n actual. */
	static String getCurrentVersionText() {
		return CURRENT_VERSION;
	}

	/** Comprueba si hay una versi&oacute;n m&aacute;s nueva de la aplicaci&oacute;n y, si la hay y el
	 * usuario acepta instalarla, abre su p&aacute;gina de descarga e indica que la aplicaci&oacute;n
	 * debe cerrarse. Un fallo en la comprobaci&oacute;n solo se registra.
	 * @param parent Componente padre de los di&aacute;logos.
	 * @throws InterruptedException Si se interrumpe la espera por la versi&oacute;n publicada. */
	static void checkForUpdates(final Object parent) throws InterruptedException {
		final String versionUrl = PreferencesManager.get(PREFERENCE_UPDATE_VERSION_URL);
		if (versionUrl == null || versionUrl.trim().isEmpty()) {
			LOGGER.warning("No se ha configurado la URL de comprobacion de versiones"); //$NON-NLS-1$
			return;
		}

		// A one-element array lets the reader thread hand its result back to this method.
		final String[] newVersion = new String[1];
		// A null body from readUrl fails here. Like any read failure, it is only logged.
		final Thread reader = new Thread(() -> {
			try {
				newVersion[0] = new String(
					UrlHttpManagerFactory.getInstalledManager().readUrl(versionUrl.trim(), UrlHttpMethod.GET),
					StandardCharsets.UTF_8
				).trim();
			}
			catch (final Exception e) {
				LOGGER.warning("No se ha podido obtener la ultima version de la aplicacion: " + e); //$NON-NLS-1$
			}
		});
		// Daemon, so a read that never returns can't keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Waits at most 10 s. After that the result is still empty and the check gives up.
		reader.join(UPDATE_CHECK_TIMEOUT);

		if (newVersion[0] == null || newVersion[0].isEmpty()) {
			LOGGER.warning("No se ha podido comprobar si hay una nueva version de la aplicacion"); //$NON-NLS-1$
			return;
		}
		if (!isNewer(newVersion[0], CURRENT_VERSION)) {
			LOGGER.info("La aplicacion esta actualizada (version publicada: " + newVersion[0] + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Hay una nueva version de la aplicacion: " + newVersion[0]); //$NON-NLS-1$
		if (AOUIFactory.showConfirmDialog(
				parent,
				CertRequestMessages.getString("Updater.0", newVersion[0], CURRENT_VERSION), //$NON-NLS-1$
				CertRequestMessages.getString("Updater.1"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
			) != JOptionPane.YES_OPTION) {
			return;
		}

		final String siteUrl = PreferencesManager.get(PREFERENCE_UPDATE_SITE_URL);
		try {
			// A null or malformed site URL ends up here and is only logged.
			Desktop.getDesktop().browse(new URI(siteUrl));
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha podido abrir la pagina de descarga (" + siteUrl + "): " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Set even when the page could not be opened. Once the user accepts, the application
		// closes.
		CertRequest.execApp = false;
	}

	/** Indica si una versi&oacute;n, con sus n&uacute;meros separados por puntos, es posterior a otra.
	 * @param version Versi&oacute;n a comprobar.
	 * @param current Versi&oacute;n con la que se compara.
	 * @return {@code true} si {@code version} es posterior a {@code current}. */
	static boolean isNewer(final String version, final String current) {
		// Segments are compared as numbers: "1.10" is newer than "1.9". "1.2" and "1.2.0" are
		// equal, so the result is false.
		final String[] v = version.split("\\."); //$NON-NLS-1$
		final String[] c = current.split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(v.length, c.length); i++) {
			final int diff = Integer.compare(toNumber(v, i), toNumber(c, i));
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	private static int toNumber(final String[] parts, final int i) {
		if (i >= parts.length) {
			return 0;
		}
		try {
			// Anything from the first non-digit on is dropped: "0-beta" gives 0 and "3b" gives 3.
			// Missing, non-numeric or overflowing segments count as 0.
			return Integer.parseInt(parts[i].replaceAll("\\D.*", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (final NumberFormatException e) {
			return 0;
		}
	}
}
