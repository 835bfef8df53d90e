package es.gob.torlelor.cert.certrequest;

import java.io.OutputStream;

/** Destino nulo del registro de Derby, para que no se escriba el fichero <code>derby.log</code>. */
public final class DerbyNullLogger {

	/** Flujo que descarta todo lo que se escribe en &eacute;l. */
	public static final OutputStream DEV_NULL = OutputStream.nullOutputStream();

	private DerbyNullLogger() {
		// No instanciable
	}

	/** Obtiene el flujo que descarta el registro de Derby.
	 * @return Flujo nulo. */
	public static OutputStream disableDerbyLogFile() {
		// The same discarding stream is always returned, so the Derby log writes go nowhere.
		return DEV_NULL;
	}
}
