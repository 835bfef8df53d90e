package es.gob.torlelor.cert.certrequest;

import java.util.logging.Logger;

/** Formatos de solicitud de certificado. */
enum CsrType {

	/** Solicitud <i>SignedPublicKeyAndChallenge</i> de Netscape. */
	SPKAC,
	/** Solicitud PKCS#10. */
	PKCS10;

	/** Recupera el formato de solicitud seg&uacute;n su nombre.
	 * @param typeStr Nombre del formato de solicitud.
	 * @return Formato de solicitud, o SPKAC si el nombre es nulo o desconocido. */
	static CsrType getCsrType(final String typeStr) {
		// A null name falls back to SPKAC with a warning rather than failing.
		if (typeStr == null) {
			Logger.getLogger(CsrType.class.getName()).warning(
					"Solicitado el tipo de CSR por defecto: SPKAC"); //$NON-NLS-1$
			return SPKAC;
		}
		// Matching ignores case and surrounding spaces, so " PKCS10 " and "p10" both give PKCS10.
		final String csrTypeStr = typeStr.toLowerCase().trim();
		if (csrTypeStr.equals("spkac")) { //$NON-NLS-1$
			return SPKAC;
		}
		if (csrTypeStr.equals("pkcs10") || csrTypeStr.equals("p10")) { //$NON-NLS-1$ //$NON-NLS-2$
			return PKCS10;
		}
		Logger.getLogger(CsrType.class.getName()).warning(
				"Tipo de CSR desconocido (" + typeStr + "), se usara SPKAC"); //$NON-NLS-1$ //$NON-NLS-2$
		return SPKAC;
	}
}
