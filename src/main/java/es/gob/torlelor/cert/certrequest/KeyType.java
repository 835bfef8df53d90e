package es.gob.torlelor.cert.certrequest;

import java.util.logging.Logger;

/** Algoritmos de claves criptográficas compatibles. */
enum KeyType {

    /** Algoritmo de clave RSA. */
	RSA,
    /** Algoritmo de clave ECDSA. */
	ECDSA;

	/** Recupera el tipo de clave seg&uacute;n el nombre de su algoritmo.
	 * @param typeStr Algoritmo o tipo de la clave que queremos recuperar.
	 * @return Algoritmo o tipo de la clave que queremos recuperar. */
	static KeyType getKeyType(final String typeStr) {
		// A null type falls back to RSA, with a warning.
		if (typeStr == null) {
			Logger.getLogger(KeyType.class.getName()).warning(
					"Solicitado el tipo de clave por defecto: RSA"); //$NON-NLS-1$
			return KeyType.RSA;
		}
		// Matching ignores case and surrounding whitespace: " EC " gives ECDSA, and "Rsa" gives
		// RSA.
		final String keyTypeStr = typeStr.toLowerCase().trim();
		if (keyTypeStr.equals("rsa")) { //$NON-NLS-1$
			return KeyType.RSA;
		}
		if (keyTypeStr.equals("ecdsa") || keyTypeStr.equals("ec")) { //$NON-NLS-1$ //$NON-NLS-2$
			return KeyType.ECDSA;
		}
		// Tipo desconocido, se usara RSA
		Logger.getLogger(KeyType.class.getName()).warning(
				"Tipo de clave desconocido (" + typeStr + "), se usara RSA"); //$NON-NLS-1$ //$NON-NLS-2$
		// Unknown names also fall back to RSA instead of failing, so a misspelt type silently
		// produces an RSA key.
		return KeyType.RSA;
	}
}
