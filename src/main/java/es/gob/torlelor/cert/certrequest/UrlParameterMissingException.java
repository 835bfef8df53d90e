package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.protocol.ParameterException;

/** Indica que falta un par&aacute;metro obligatorio en la URL de invocaci&oacute;n. */
final class UrlParameterMissingException extends ParameterException {

	private static final long serialVersionUID = -7340861254768232045L;

	/** Crea la excepci&oacute;n.
	 * @param parameterName Nombre del par&aacute;metro que falta. */
	UrlParameterMissingException(final String parameterName) {
		// The message names the missing parameter, so the log shows which mandatory key the link
		// lacked.
		super("No se ha encontrado el parametro obligatorio: " + parameterName); //$NON-NLS-1$
	}
}
