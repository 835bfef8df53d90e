package es.gob.torlelor.cert.certrequest;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Clase que proporciona los valores por defecto de los diferentes par&aacute;metros
 * globales, no espec&iacute;ficos de la solicitud y cuya configuraci&oacute;n debe ser
 * manejada por un usuario avanzado.
 */
public final class PreferencesManager {

	/** Log de la clase. */
	private static final Logger LOGGER = Logger.getLogger(PreferencesManager.class.getName());

	/** Clave de acceso a las preferencias en el sistema. */
	private static final Preferences PREFERENCES = Preferences.userNodeForPackage(PreferencesManager.class);
	// Cargamos los valores por defecto del fichero de propiedades.
	private static final Properties PROPERTIES = new Properties();
	static {
		// The defaults come from a classpath resource. If it is missing, PROPERTIES stays empty
		// and defaults resolve to null or false.
		try (final InputStream is = PreferencesManager.class.getResourceAsStream("/preferences.properties")) { //$NON-NLS-1$
			PROPERTIES.load(is);
		}
		catch (final Exception e) {
			LOGGER.severe("No han podido cargarse los valores por defecto del fichero de configuracion de preferencias, se usaran los valores por defecto: " + e); //$NON-NLS-1$
		}
	}

	private PreferencesManager() {
		// Clase no instanciable.
	}

	/* Preferencias de idioma y de algoritmo de cifrado */

	public static final String PREFERENCES_LOCALE                            = "default.locale"; //$NON-NLS-1$
	public static final String PREFERENCE_CIPHER_ALGORITHM 	                 = "javascriptCipherAlgorithm"; //$NON-NLS-1$

	/* Preferencias de configuracion del proxy */
	public static final String PREFERENCE_GENERAL_PROXY_SELECTED             = "proxySelected"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_PROXY_HOST 	             = "proxyHost"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_PROXY_PORT 	             = "proxyPort"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_PROXY_USERNAME             = "proxyUsername"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_PROXY_EXCEPTIONS 	         = "proxyExceptions"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_PROXY_PASSWORD 	         = "proxyPassword"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_OMIT_ASKONCLOSE            = "omitAskOnClose"; //$NON-NLS-1$
	public static final String PREFERENCE_GENERAL_UPDATECHECK                = "checkForUpdates"; //$NON-NLS-1$

	/* Preferencias de tarjetas inteligentes */
	public static final String PREFERENCE_SMARTCARD_SUPPORTED_OS	         = "supportedOsStrings"; //$NON-NLS-1$

	/**
	 * Recupera una preferencia de configuraci&oacute;n.
	 * @param preference Nombre de la preferencia a obtener.
	 * @return Valor de la preferencia.
	 */
	static String get(final String preference) {
		// A stored user value overrides the file default. When neither exists, null is returned.
		return PREFERENCES.get(preference, getDefaultPreference(preference));
	}

	/**
	 * Recupera una preferencia de configuraci&oacute;n de tipo Bolean.
	 * @param preference Nombre de la preferencia a obtener.
	 * @return Valor de la preferencia.
	 */
	static boolean getBoolean(final String preference) {
		// When the default is absent or isn't "true", it resolves to false.
		return PREFERENCES.getBoolean(preference, getBooleanDefaultPreference(preference));
	}

	/**
	 * Modifica el valor de una preferencia existente.
	 * @param preference Nombre de la preferencia a modificar.
	 * @param value Valor de la preferencia a almacenar.
	 */
	static void put(final String preference, final String value) {
		// Changes may not be persisted until flush is called.
		PREFERENCES.put(preference, value);
	}

	/**
	 * Modifica el valor de una preferencia existente o, si no existe, la crea.
	 * @param preference Nombre de la preferencia a modificar o crear.
	 * @param value Valor de la preferencia a almacenar.
	 */
	static void putBoolean(final String preference, final boolean value) {
		PREFERENCES.putBoolean(preference, value);
	}

	/**
	 * Elimina una preferencia concreta.
	 * @param preference Nombre de la preferencia a eliminar.
	 */
	static void remove(final String preference) {
		PREFERENCES.remove(preference);
	}

	/**
	 * Elimina todas las preferencias almacenadas por el gestor.
	 * @throws BackingStoreException
	 */
	public static void clearAll() throws BackingStoreException {
		PREFERENCES.clear();
	}

	/**
	 * Vuelca al medio de almacenamiento de preferencias los valores actuales.
	 * @throws BackingStoreException
	 */
	public static void flush() throws BackingStoreException {
		PREFERENCES.flush();
	}

	/**
	 * Obtiene el valor por defecto para una preferencia booleana.
	 * @param preference Nombre de la preferencia de la que recuperar su valor por defecto.
	 * @return Valor por defecto de la preferencia.
	 */
	private static boolean getBooleanDefaultPreference(final String preference) {
		return Boolean.parseBoolean(PROPERTIES.getProperty(preference));
	}

	/**
	 * Obtiene el valor por defecto para una preferencia de tipo String.
	 * @param preference Nombre de la preferencia de la que recuperar su valor por defecto.
	 * @return Valor por defecto de la preferencia.
	 */
	private static String getDefaultPreference(final String preference) {
		return PROPERTIES.getProperty(preference);
	}
}
