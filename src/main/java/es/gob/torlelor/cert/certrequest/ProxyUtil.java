package es.gob.torlelor.cert.certrequest;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Logger;

/** Configuraci&oacute;n del proxy de red de la aplicaci&oacute;n a partir de las preferencias. */
final class ProxyUtil {

	private static final Logger LOGGER = Logger.getLogger(ProxyUtil.class.getName());

	private static final String[] PROTOCOLS = { "http", "https" }; //$NON-NLS-1$ //$NON-NLS-2$

	private ProxyUtil() {
		// No instanciable
	}

	/** Indica si el usuario ha configurado un proxy.
	 * @return {@code true} si hay un proxy seleccionado y con servidor, {@code false} en caso contrario. */
	static boolean isProxyEnabled() {
		final String host = PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_HOST);
		// A proxy counts as set only when it is selected and the host has some text other than
		// spaces.
		return PreferencesManager.getBoolean(PreferencesManager.PREFERENCE_GENERAL_PROXY_SELECTED)
				&& host != null && !host.trim().isEmpty();
	}

	/** Establece en la JVM el proxy HTTP y HTTPS configurado en las preferencias, si lo hay. */
	static void setProxySettings() {
		if (!isProxyEnabled()) {
			return;
		}

		// The host is trimmed. The port is set only when it has text; otherwise the JVM default
		// port applies.
		final String host = PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_HOST).trim();
		final String port = PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_PORT);
		// The same host and port are used for both HTTP and HTTPS.
		for (final String protocol : PROTOCOLS) {
			System.setProperty(protocol + ".proxyHost", host); //$NON-NLS-1$
			if (port != null && !port.trim().isEmpty()) {
				System.setProperty(protocol + ".proxyPort", port.trim()); //$NON-NLS-1$
			}
		}
		LOGGER.info("Se usara el proxy " + host + ':' + port); //$NON-NLS-1$

		// Las excepciones pueden venir separadas por comas o puntos y coma
		final String exceptions = PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_EXCEPTIONS);
		if (exceptions != null && !exceptions.trim().isEmpty()) {
			System.setProperty("http.nonProxyHosts", exceptions.trim().replaceAll("\\s*[,;]\\s*", "|")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		final String username = PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_USERNAME);
		if (username != null && !username.isEmpty()) {
			// The password is read once here. Later changes to the preferences take effect only
			// when this method runs again.
			final String password = PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_PASSWORD);
			// Permitimos la autenticacion basica en los tuneles HTTPS a traves del proxy
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The JDK disables Basic for HTTPS tunnels by default. The empty list set above
			// re-enables it.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Credentials are given only to proxy challenges, never to the target servers.
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					// A missing password is sent as an empty one.
					return new PasswordAuthentication(username, password != null ? password.toCharArray() : new char[0]);
				}
			});
		}
	}
}
