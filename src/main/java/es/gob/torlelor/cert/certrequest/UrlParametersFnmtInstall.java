package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.misc.protocol.ParameterException;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.io.IOException;
import java.util.Map;

/** Par&aacute;metros de una solicitud de instalaci&oacute;n. */
final class UrlParametersFnmtInstall extends UrlParametersFnmt {

	/** Clave del par&aacute;metro con el <i>SignedData</i>. */
	private static final String PARAM_SIGNED_DATA = "cert"; //$NON-NLS-1$

	/** <i>SignedData</i> en binario. */
	private byte[] signedData = null;

	/** {@inheritDoc} */
	@Override
	public String toString() {

		// Starts from the common parameter dump and appends the SignedData as Base64.
		final StringBuilder sb = new StringBuilder(super.toString());

		if (this.signedData != null && this.signedData.length > 0) {
			sb.append("  signedData="); //$NON-NLS-1$
			sb.append(Base64.encode(this.signedData));
			sb.append('\n');
		}

		return sb.toString();
	}

	/** Devuelve el <i>SignedData</i> que se desea instalar.
	 * @return <i>SignedData</i> a instalar. */
	byte[] getSignedData() {
		return this.signedData;
	}

	private void setSignedData(final byte[] data) {
		// Stored as a copy so later changes to the caller's array do not reach this object.
		this.signedData = data != null ? data.clone() : null;
	}

	/** {@inheritDoc} */
	@Override
	protected void setSpecificParameters(final Map<String, String> params) throws ParameterException {
		// Extraemos el SignedData
		setSignedData(verifyCert(params));
	}

	/** Comprueba la validez y efectividad del <i>SignedData</i> suministrado y lo devuelve.
	 * @param urlParams Contenedor de par&aacute;metros.
	 * @return <i>SignedData</i> si existe.
	 * @throws ParameterException En caso de no cumplir las pol&iacute;ticas. */
	private static byte[] verifyCert(final Map<String, String> urlParams) throws ParameterException {

		// Install requests cannot proceed without the SignedData, so its absence is an error
		// rather than a default.
		if (!urlParams.containsKey(PARAM_SIGNED_DATA)) {
			throw new ParameterException("No hay certificado en los parametros de la URL de invocacion"); //$NON-NLS-1$
		}

		// Pueden haber pasado el valor por url y haberse perdido el caracter +. Como ningun valor en Base64
		// puede tener espacios, sustituiremos los espacios por si acaso por +
		// Completamente correcto -> wG1fnw3rb5o/t5bhyo4/EfOupgOBSz+9DpnKVh2bQIE=
		// Incorrecto -> wG1fnw3rb5o t5bhyo4 EfOupgOBSz   9DpnKVh2bQIE=
		// Revertimos tambien los cambios de URL safe Base64 Encoding
		final String signedData = urlParams.get(PARAM_SIGNED_DATA)
				.replace("_", "/") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("-", "+") //$NON-NLS-1$ //$NON-NLS-2$
				.replace(" ", "+"); //$NON-NLS-1$ //$NON-NLS-2$

		if (CertRequest.DEBUG) {
			LOGGER.info("SignedData en Base64 (puede estar comprimido): " + signedData); //$NON-NLS-1$
		}

		final byte[] signedDataBytes;
		try {
			// Decoding happens after the URL-safe alphabet and lost '+' characters are restored.
			// Malformed Base64 becomes a ParameterException.
			signedDataBytes = Base64.decode(signedData);
		}
		catch (final IOException | IllegalArgumentException e) {
			throw new ParameterException("El SignedData no estaba codificado en Base64: " + e, e); //$NON-NLS-1$
		}

		// Los datos pueden llegar comprimidos en GZIP
		byte[] result;
		try {
			// An IOException here is taken to mean the data was not GZIP. The raw decoded bytes
			// are then used, so uncompressed input is not an error.
			result = CryptoUtil.gunzipBytes(signedDataBytes);
			if (CertRequest.DEBUG) {
				LOGGER.info("El SignedData estaba comprimido, el valor descomprimido es: " + Base64.encode(result)); //$NON-NLS-1$
			}
		}
		catch (final IOException e) {	// Los datos no estaban comprimidos
			LOGGER.warning("El SignedData no estaba comprimido en GZIP: " + e); //$NON-NLS-1$
			result = signedDataBytes;
		}

		return result;
	}

}
