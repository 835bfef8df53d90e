/*
 * Looks up error texts in the serviceerrormessages bundle, loaded once at class initialisation,
 * and fills the %0, %1 and later markers with the given strings.
 */
package es.gob.torlelor.cert.certrequest;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/** Textos de error que se env&iacute;an al servidor intermedio. */
final class ServiceErrorMessages {

	private static final String BUNDLE_NAME = "serviceerrormessages"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(ServiceErrorMessages.class.getName());

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ServiceErrorMessages() {
		// No instanciable
	}

	static String getString(final String key) {
		return getString(key, (String[]) null);
	}

	static String getString(final String key, final String... replaces) {
		String text;
		try {
			text = RESOURCE_BUNDLE.getString(key);
		}
		catch (final MissingResourceException e) {
			LOGGER.severe("No existe el texto para el recurso '" + key + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$
			// A missing key is logged and returned between exclamation marks, so key X gives !X!
			// instead of an exception.
			return '!' + key + '!';
		}
		// A null array skips the loop, and a null entry leaves its marker unchanged.
		for (int i = 0; replaces != null && i < replaces.length; i++) {
			if (replaces[i] != null) {
				text = text.replace("%" + i, replaces[i]); //$NON-NLS-1$
			}
		}
		return text;
	}
}
