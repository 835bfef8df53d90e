/*
 * Checked exception that carries a failure message together with the throwable that caused it.
 */
package es.gob.torlelor.cert.certrequest;

final class OperationException extends Exception {

	private static final long serialVersionUID = 2850203941780330656L;

	OperationException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
