/*
 * Returns localized texts by key from the "certrequestmessages" bundle, which is loaded once at
 * class initialization. A missing key is logged, and the key is returned wrapped in exclamation
 * marks instead of an exception being thrown.
 */
package es.gob.torlelor.cert.certrequest;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

final class CertRequestMessages {

	private static final String BUNDLE_NAME = "certrequestmessages"; //$NON-NLS-1$

	/** Manejador de mensajes. */
    private final static Logger LOGGER = Logger.getLogger(CertRequestMessages.class.getName());

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private CertRequestMessages() {
		// No instanciable
	}

	static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			LOGGER.severe("No existe el texto para el recurso '" + key + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$
			// For example, a missing "CardUtil.9" yields "!CardUtil.9!".
			return '!' + key + '!';
		}
	}

	static String getString(final String key, final String... replaces) {
		String text;
		try {
			text = RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			LOGGER.severe("No existe el texto para el recurso '" + key + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return '!' + key + '!';
		}
		if (replaces == null || replaces.length <= 0) {
			return text;
		}
		// Each non-null entry at index i replaces every "%i" in the text, so "Hola %0" with
		// {"mundo"} becomes "Hola mundo". Null entries leave their placeholder untouched.
		for (int i = 0; i < replaces.length; i++) {
			if (replaces[i] != null) {
				text = text.replace("%" + i, replaces[i]);  //$NON-NLS-1$
			}
		}
		return text;
	}
}
