package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.misc.http.UrlHttpManagerFactory;
import es.gob.afirma.core.misc.http.UrlHttpMethod;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

/** Comunicaci&oacute;n con el servidor intermedio. */
final class IntermediateSvrUtil {

	private static final Logger LOGGER = Logger.getLogger(IntermediateSvrUtil.class.getName());

	/** Respuesta del servicio de guardado cuando ha almacenado los datos. */
	private static final String OK_RESPONSE = "OK"; //$NON-NLS-1$

	private IntermediateSvrUtil() {
		// No instanciable
	}

	/** Env&iacute;a unos datos al servicio de guardado del servidor intermedio.
	 * @param data Datos a enviar.
	 * @param storageServlet URL del servicio de guardado.
	 * @param fileId Identificador con el que se guardan los datos.
	 * @param desKey Clave DES con la que se cifran los datos o {@code null} para enviarlos en claro.
	 * @throws IOException Si no se pueden enviar los datos o el servidor no los acepta. */
	static void sendData(final byte[] data, final URL storageServlet, final String fileId, final String desKey) throws IOException {
		final String dataText;
		try {
			// A null or empty key sends plain URL-safe Base64. Otherwise the trimmed key's bytes,
			// in the platform charset, are the DES key.
			dataText = desKey != null && !desKey.isEmpty() ?
				CypherDataManager.cipherData(data, desKey.trim().getBytes()) :
					Base64.encode(data, true);
		}
		catch (final GeneralSecurityException e) {
			throw new IOException("No se han podido cifrar los datos para el servidor intermedio: " + e, e); //$NON-NLS-1$
		}

		// The payload goes in the query string, which is why URL-safe Base64 is used.
		final byte[] response = UrlHttpManagerFactory.getInstalledManager().readUrl(
			storageServlet + "?op=put&v=1&id=" + fileId + "&dat=" + dataText, //$NON-NLS-1$ //$NON-NLS-2$
			UrlHttpMethod.POST
		);
		// A null response becomes null and fails the check below, with "null" in the message.
		final String responseText = response != null ? new String(response, StandardCharsets.UTF_8).trim() : null;
		// Only a trimmed body of exactly "OK" counts as success. Any other text is reported as a
		// rejection.
		if (!OK_RESPONSE.equals(responseText)) {
			throw new IOException("El servidor intermedio no ha aceptado los datos: " + responseText); //$NON-NLS-1$
		}
		if (CertRequest.DEBUG) {
			LOGGER.info("Datos enviados al servidor intermedio con el identificador: " + fileId); //$NON-NLS-1$
		}
	}
}
