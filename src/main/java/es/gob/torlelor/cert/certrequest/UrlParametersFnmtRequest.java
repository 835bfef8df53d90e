package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.protocol.ParameterException;

import java.util.Map;

/** Clase para la carga y el manejo de los par&aacute;metros de una solicitud de generaci&oacute;n de una clave o de una
 * solicitud de certificado. */
final class UrlParametersFnmtRequest extends UrlParametersFnmt {

	//-------------------- Clave de los parametros esperados por URL------------------------
	private static final String PARAM_CSR_TYPE = "csrtype";							// Clave de par&aacute;metro indicativo del tipo de solicitud de generaci&oacute;n
	/**
	 * Without these parameters the defaults below apply: RSA, 2048 bits, SPKAC, and forceCard null
	 * meaning ask the user.
	 */
	private static final String PARAM_KEY_TYPE = "keytype";							// Clave de Tipo de clave de certificados
	private static final String PARAM_KEY_LENGTH = "keylength";						// Clave de Tama&ntilde;o de clave para certificados
	private static final String PARAM_KEY_FORCECARD = "forcecard";                  // Clave de Uso de dispositivo criptografico
	//---------------------- Valores de los parametros esperados por URL -------------------

	/** Algoritmo de la clave para certificados. */
	private KeyType keyType = KeyType.RSA;

	/** Tama&ntilde;o de clave para certificados. */
	private int keyLength = 2048;

	/** Tipo de solicitud de certificado que se desea generar. */
	private CsrType csrType = CsrType.SPKAC;

	/** Si se debe o no usar obligatoria o exclusivamente tarjeta (criptografico) para obtener el certificado. */
	private Boolean forceCard = null;

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder(super.toString());

		if (this.keyType != null) {
			sb.append("  keyType="); //$NON-NLS-1$
			sb.append(this.keyType.toString());
			sb.append('\n');
		}

		// keyLength is a primitive and always has a value, so it is printed unconditionally.
		sb.append("  keyLength="); //$NON-NLS-1$
		sb.append(Integer.toString(this.keyLength));
		sb.append('\n');

		if (this.csrType != null) {
			sb.append("  csrType="); //$NON-NLS-1$
			sb.append(this.csrType.toString());
			sb.append('\n');
		}

		sb.append("  forceCard="); //$NON-NLS-1$
		// A null forceCard means the user is asked, and it prints as such.
		if (this.forceCard == null) {
			sb.append("preguntar"); //$NON-NLS-1$
		}
		else {
			if (this.forceCard.booleanValue()) {
				sb.append("usar siempre tarjeta"); //$NON-NLS-1$
			}
			else {
				sb.append("no usar tarjeta"); //$NON-NLS-1$
			}
		}
		sb.append('\n');

		return sb.toString();
	}

	/** Obtiene el tipo de solicitud de certificado que se desea generar.
	 * @return Tipo de solicitud de certificado que se desea generar. */
	CsrType getCsrType() {
		return this.csrType;
	}

	/** Obtiene el tipo de clave del certificado que se desea generar.
	 * @return Tipo de clave. */
	KeyType getKeyType() {
		return this.keyType;
	}

	/** Obtiene el tama&ntilde;o de clave para certificados.
	 * @return Tama&ntilde;o de clave para certificados. */
	int getKeyLength() {
		return this.keyLength;
	}

	/** Indica si se debe o no usar obligatoria o exclusivamente tarjeta (criptografico) para obtener el certificado.
	 * @return Indicador del uso de tarjeta. */
	Boolean getForceCard() {
		return this.forceCard;
	}

	/** {@inheritDoc} */
	@Override
	protected void setSpecificParameters(final Map<String, String> params) throws ParameterException {

		// ------------------------ CSR Type -----------------------------------------------
		if (params.containsKey(PARAM_CSR_TYPE)) {
			// Each field is replaced only when its parameter is present. Otherwise the initial
			// default stays.
			this.csrType = CsrType.getCsrType(params.get(PARAM_CSR_TYPE));
		}

		// ------------------------ Key Type -----------------------------------------------
		if (params.containsKey(PARAM_KEY_TYPE)) {
			this.keyType = KeyType.getKeyType(params.get(PARAM_KEY_TYPE));
		}

		// ------------------------ Key Length ---------------------------------------------
		// Permitimos no tener informacion de tamanio de clave
		if(params.containsKey(PARAM_KEY_LENGTH)) {
			// A non-numeric value logs a warning and keeps the current length, 2048 unless
			// changed. Any parsable integer replaces it as is.
			int l = -1;
			try {
				l = Integer.parseInt(params.get(PARAM_KEY_LENGTH));
			}
			catch (final Exception e) {
				LOGGER.warning(
					"Se ha indicado un valor erroneo como longitud de clave (" + params.get(PARAM_KEY_LENGTH) + "), se usara el valor por defecto (" + this.keyLength + "): " + e //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				);
				l = this.keyLength;
			}
			this.keyLength = l;
		}

		// ------------------------ Force use of card ---------------------------------------
		// Un valor "true" fuerza el uso de tarjeta y cualquier otro valor lo evita. La
		// ausencia del parametro indica que se pregunte
		if (params.containsKey(PARAM_KEY_FORCECARD)) {
			// Boolean.valueOf gives TRUE only for "true" in any letter case. Any other value,
			// including empty or null, gives FALSE and disables the card instead of asking.
			this.forceCard = Boolean.valueOf(params.get(PARAM_KEY_FORCECARD));
		}
	}
}
