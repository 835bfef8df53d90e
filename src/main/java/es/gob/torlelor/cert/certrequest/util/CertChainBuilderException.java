package es.gob.torlelor.cert.certrequest.util;

/** Indica que no se ha podido construir la cadena de certificaci&oacute;n de un certificado. */
public final class CertChainBuilderException extends Exception {

	private static final long serialVersionUID = 4623937640371469112L;

	/** Crea la excepci&oacute;n. */
	public CertChainBuilderException() {
		// The message is fixed and no cause is kept, so callers learn only that building failed.
		super("No se ha podido construir la cadena de certificacion"); //$NON-NLS-1$
	}
}
