package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.http.UrlHttpManagerFactory;
import es.gob.afirma.core.misc.http.UrlHttpMethod;
import es.gob.afirma.core.misc.protocol.ParameterException;
import es.gob.afirma.core.misc.protocol.ParameterLocalAccessRequestedException;
import es.gob.afirma.core.misc.protocol.ProtocolInvocationUriParserUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/** Clase para la carga y el manejo de los par&aacute;metros del programa:
 * <ul>
 * <li><b>{@code fileId}:</b> Identificador con el que se guardara el fichero en el servicio de guardado. El servidor
 * de recuperarlo hara uso de el.</li>
 * <li><b>{@code storageServer} (<code>stservlet</code>):</b> URL del servlet que almacena en disco los datos que se le
 * pasen. No puede estar codificada. Puede ir cifrado.</li>
 * <li><b>{@code desKey} (<code>key</code>):</b> Clave simetrica (DES) para el cifrado de la informaci&oacute;n enviada
 * al servidor intermedio. Debe tener exactamente 8 caracteres. Si no se establece o es nulo, los datos viajaran en
 * claro.</li>
 * <li><b>{@code retrieveServer} (<code>rtservlet</code>):</b> URL del servlet que lee y devuelve los datos del fichero
 * con el identificador <i>code</i>. No puede estar codificada. Es obligatoria, pero puede o no cifrarse.</li>
 * </ul>
 * <p>Todos los par&aacute;metros pueden estar codificados o no, utilizando el conjunto de caracteres UTF-8, excepto los
 * que se indican a continuaci&oacute;n, que s&iacute; deben estarlo: </p>
 * <ul>
 * <li>Las URLs de los servlets</li>
 * <li>Los par&aacute;metros con claves de cifrado</li>
 * </ul> */
abstract class UrlParametersFnmt {

	//Referencia al fichero de log de la aplicacion.
	protected static final Logger LOGGER = Logger.getLogger(UrlParametersFnmt.class.getName());

	private static final String PARAM_STORAGE_SERVLET = "stservlet";					// Clave de URL a la que enviar los datos procesados por el programa
	private static final String PARAM_FILE_ID = "fileid";								// Clave de Identificador del fichero de datos
	private static final String PARAM_KEY = "key";										// Clave de Clave DES para el cifrado de datos
	private static final String PARAM_RETRIEVE_SERVLET = "rtservlet"; 					// Clave de URL desde la que recupera los datos el programa

	// Conjunto de caracteres empleado para la codificacion/decodificacion
	private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

	/**
	 * verifyCipherKey rejects any non-empty key whose raw length differs from this. An absent or
	 * empty key means no decryption.
	 */
	private static final int CIPHER_KEY_LENGTH = 8;

	/** Identificador con el que se guardara el fichero en el servicio de guardado. El servidor de recuperarlo hara
	 * uso de el. */
	private String fileId = null;

	/** URL del servlet que almacena en disco los datos que se le pasen. No puede estar codificada. Puede ir cifrado. */
	private URL storageServer = null;

	/** Clave simetrica (DES) para el cifrado de la informacion enviada al servidor intermedio. Debe tener exactamente
	 * 8 caracteres. Si no se establece o es nula, los datos viajaran en claro. */
	private String desKey = null;

	/** URL del servlet que lee y devuelve los datos del fichero con el identificador <i>code</i>. No puede estar
	 * codificada. Es obligatoria, pero puede o no cifrarse. */
	private URL retrieveServer = null;

	/**
	 * Called only from setCommonParameters, which sets the file id before checking the servlet
	 * URLs.
	 */
	private void setFileId(final String fi) {
		this.fileId = fi;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {

		// Fields that are null or empty are left out of the dump, so a partly loaded object still
		// prints.
		final StringBuilder sb = new StringBuilder();

		sb.append("Parametros de entrada: \n"); //$NON-NLS-1$

		if (this.fileId != null && !this.fileId.isEmpty()) {
			sb.append("  fileId="); //$NON-NLS-1$
			sb.append(this.fileId);
			sb.append('\n');
		}

		if (this.storageServer != null) {
			sb.append("  storageServer="); //$NON-NLS-1$
			sb.append(this.storageServer.toString());
			sb.append('\n');
		}

		if (this.retrieveServer != null) {
			sb.append("  retrieveServer="); //$NON-NLS-1$
			sb.append(this.retrieveServer.toString());
			sb.append('\n');
		}

		if (this.desKey != null && !this.desKey.isEmpty()) {
			sb.append("  desKey="); //$NON-NLS-1$
			sb.append(this.desKey);
			sb.append('\n');
		}

		return sb.toString();
	}

	private void setDesKey(final String desKey) {
		this.desKey = desKey;
	}

	/** Recupera la clave de cifrado simetrico para la conexion con el servidor intermedio.
	 * @return Clave simetrica DES para el cifrado de la informacion transferida entre el servidor y el
	 * cliente. */
	String getDesKey() {
		return this.desKey;
	}

	/** Recupera el identificador con el que se guardara el fichero en el servidor y con el que se recuperara.
	 * @return Identificador de fichero. */
	public String getFileId() {
		return this.fileId;
	}

	private void setStorageServletUrl(final URL url) {
		this.storageServer = url;
	}

	/** Recupera la URL del servlet que sirve para el guardado del fichero en el servidor intermedio.
	 * @return URL del servlet. */
	public URL getStorageServletUrl() {
		return this.storageServer;
	}

	private void setRetrieveServletUrl(final URL url) {
		this.retrieveServer = url;
	}

	/** Recupera la URL del servlet para la descarga del fichero del servidor intermedio.
	 * @return URL del servlet para la descarga del fichero del servidor intermedio o <code>null</code> si no
	 * se encontro. */
	URL getRetrieveServletUrl() {
		return this.retrieveServer;
	}

	/** Establece los par&aacute;metros comunes y ordena la lectura adicional de par&aacute;metros espec&iacute;ficos
	 * por operaci&oacute;n.
	 * @param urlParams Par&aacute;metros no codificados descargados del servidor intermedio.
	 * @throws ParameterException Cuando falta un par&aacute;metro o es incorrecto. */
    private final void setParameters(final Map<String, String> urlParams) throws ParameterException {

    	// If a required common parameter is missing, the values read before it are already set.
    	// The desKey, the fileId and possibly retrieveServer stay in place, and the fallback below
    	// relies on them.
    	try {
    		setCommonParameters(urlParams);
    	}
    	catch (final UrlParameterMissingException e) {

    		// Without a retrieve URL there is nowhere to fetch the remaining parameters from. The
    		// error is reported as a missing rtservlet, not as the parameter that was really
    		// absent.
    		if (this.retrieveServer == null) {
    			throw new UrlParameterMissingException(PARAM_RETRIEVE_SERVLET);
    		}

    		// Es posible que falten parametros en la URL de invocacion porque se dejaron en el
    		// servidor intermedio. Los descargamos y los procesamos

    		// Intentamos descargar los datos
    		try {

    			if (CertRequest.DEBUG) {
    				LOGGER.info("Se intentara recuperar los parametros desde el servidor intermedio"); //$NON-NLS-1$
    			}

    			// The request has the form "<rtservlet>?op=get&v=1&id=<fileId>". This is why
    			// validateURL rejects servlet URLs that already carry '?' or '='.
    			final byte[] data = UrlHttpManagerFactory.getInstalledManager().readUrl(
					getRetrieveServletUrl() +
						"?op=get&v=1&id=" + //$NON-NLS-1$
						getFileId(),
					UrlHttpMethod.GET
				);

    			if (data == null) {
    				throw new ParameterException("No se encontro un parametro obligartorio y el servidor intermedio devolvio null: " + e, e); //$NON-NLS-1$
    			}

    			// Devolvemos un mensaje de error
    			if (new String(data).toUpperCase().startsWith("ERR")) { //$NON-NLS-1$
    				// A reply starting with "ERR", in any letter case, is a server-side error. The
    				// original missing-parameter exception is kept as the cause.
    				throw new ParameterException("No se encontro un parametro obligartorio y el servidor intermedio devolvio '" + new String(data) + "': " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
    			}

    			// The key used here came from the invocation URL. With no key the downloaded bytes
    			// are parsed as they are.
    			final byte[] plainData =
    					getDesKey() != null && !getDesKey().isEmpty() ?
    							CypherDataManager.decipherData(data, this.desKey.trim().getBytes()) :
    								data;

    			if (CertRequest.DEBUG) {
					LOGGER.info("Parametros obtenidos del servidor intermedio:\n" + new String(plainData)); //$NON-NLS-1$
				}

    			// Los parametros descargados ya no se vuelven a descargar si les falta alguno
    			final Map<String, String> downloadedParams = ProtocolInvocationUriParserUtil.parseXml(plainData);
    			// This call is outside the first try, so a parameter still missing here ends the
    			// operation instead of starting another download. It also overwrites desKey,
    			// fileId and the servlet URLs with the downloaded values.
    			setCommonParameters(downloadedParams);
    			// On this path the specific parameters come only from the downloaded set, never
    			// from the invocation URL.
    			setSpecificParameters(downloadedParams);
    		}
        	catch (final IOException ioe) {
    			// Download and decryption failures are wrapped so callers only ever see
    			// ParameterException.
    			throw new ParameterException("Error descargando los parametros del servidor intermedio: " + ioe, ioe); //$NON-NLS-1$
    		}
        	catch (final GeneralSecurityException gse) {
    			throw new ParameterException("Error descifrando los parametros descargados del servidor intermedio: " + gse, gse); //$NON-NLS-1$
    		}

    		// Stops the invocation URL's own specific parameters from being applied on top of the
    		// downloaded ones.
    		return;
    	}

    	// Reached only when the invocation URL carried every common parameter.
    	setSpecificParameters(urlParams);
    }

	/** Establece los par&aacute;metros comunes y ordena la lectura adicional de par&aacute;metros espec&iacute;ficos
	 * por operaci&oacute;n.
	 * @param urlRequest Cadena de texto completa que se nos ha solicitado que procesemos (incluyendo el prefijo
	 * con el comando a ejecutar).
	 * @throws ParameterException Cuando falta un par&aacute;metro o es incorrecto. */
	final void setParameters(final String urlRequest) throws ParameterException {

		final Map<String, String> urlParams;
		try {
			urlParams = parseUri(urlRequest);
		}
		catch (final UnsupportedEncodingException e) {
			throw new ParameterException("El sistema no soporta la codificacion " + DEFAULT_ENCODING + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Parsing and setting are split so that an encoding failure is reported separately from a
		// missing or invalid parameter.
		setParameters(urlParams);
	}

	/** Procesa e identifica los par&aacute;metros enviados por par&aacute;metro a la aplicaci&oacute;n.
	 * @param params Par&aacute;metros no codificados.
	 * @throws ParameterException Cuando hay alg&uacute;n problema con los valores de los par&aacute;metros. */
	private final void setCommonParameters(final Map<String, String> params) throws ParameterException {

		// Permitimos no tener clave DES
		setDesKey(verifyCipherKey(params));

		// fileid and stservlet are required and rtservlet is optional. A missing stservlet is
		// detected only after fileId and retrieveServer have been set.
		if (params.containsKey(PARAM_FILE_ID)) {
			setFileId(params.get(PARAM_FILE_ID));
			if (params.containsKey(PARAM_RETRIEVE_SERVLET)) {
				URL u;
				try {
					u = validateURL(params.get(PARAM_RETRIEVE_SERVLET));
				}
				catch(final ParameterLocalAccessRequestedException e) {
					// The local-access type is rethrown unchanged so callers can tell a loopback
					// rejection apart from a malformed URL.
					throw new ParameterLocalAccessRequestedException("La URL del servicio de recuperacion (servidor intermedio = " + params.get(PARAM_RETRIEVE_SERVLET) + ") no puede ser local: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				catch(final ParameterException e) {
					throw new ParameterException("Error al validar la URL del servicio de recuperacion (servidor intermedio = " + params.get(PARAM_RETRIEVE_SERVLET) + "): " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				setRetrieveServletUrl(u);
			}
			if (params.containsKey(PARAM_STORAGE_SERVLET)) {
				URL u;
				try {
					u = validateURL(params.get(PARAM_STORAGE_SERVLET));
				}
				catch(final ParameterLocalAccessRequestedException e) {
					throw new ParameterLocalAccessRequestedException("La URL del servicio de guardado no puede ser local (servidor intermedio = " + params.get(PARAM_STORAGE_SERVLET) + "): " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				catch(final ParameterException e) {
					throw new ParameterException("Error al validar la URL del servicio de guardado (servidor intermedio = " + params.get(PARAM_STORAGE_SERVLET) + "): " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				setStorageServletUrl(u);
			}
			else {
				throw new UrlParameterMissingException(PARAM_STORAGE_SERVLET);
			}
		}
		else {
			throw new UrlParameterMissingException(PARAM_FILE_ID);
		}
	}

	/** Procesa e identifica los par&aacute;metros espec&iacute;ficos enviados por par&aacute;metro de la aplicaci&oacute;n.
	 * @param params Par&aacute;metros no codificados.
	 * @throws ParameterException Cuando hay alg&uacute;n problema con los valores de los par&aacute;metros. */
	protected abstract void setSpecificParameters(Map<String, String> params) throws ParameterException;

    /** Comprueba la validez de una URL.
     * @param url URL que debe validarse.
	 * @return URL.
     * @throws ParameterLocalAccessRequestedException Cuando la URL se refiere
     *                                     a la m&aacute;quina local. */
	protected static URL validateURL(final String url) throws ParameterException {

		URL result;
		try {
			// The value is URL-decoded as UTF-8 before parsing. Any failure, including a null
			// value, becomes a ParameterException.
			result = new URL(URLDecoder.decode(url, DEFAULT_ENCODING.toString()));
		}
		catch (final Exception e) {
			throw new ParameterException("La URL proporcionada para el servlet no es valida (" + url + "): " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Only http and https are accepted, and the check is case-sensitive on the parsed
		// protocol.
		if (!("http".equals(result.getProtocol()) || "https".equals(result.getProtocol()))) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new ParameterException("El protocolo de la URL proporcionada para el servlet no esta soportado: " + result.getProtocol()); //$NON-NLS-1$
		}

		// Plain http is tolerated only in debug mode, where it is logged as a warning.
		if (!"https".equals(result.getProtocol())) { //$NON-NLS-1$
			if (CertRequest.DEBUG) {
				LOGGER.warning("La conexion con el servidor intermedio no es SSL (HTTPS): " + result); //$NON-NLS-1$
			}
			else {
				throw new ParameterException("La conexion con el servidor intermedio no es SSL: " + result); //$NON-NLS-1$
			}
        }

		// The loopback check is skipped in debug mode or when a proxy is enabled. The host is
		// resolved by name, and an unresolvable host is also reported as a local-access error.
		if (!CertRequest.DEBUG && !ProxyUtil.isProxyEnabled()) {
			try {
				final InetAddress addr = InetAddress.getByName(result.getHost());
				if(addr.isLoopbackAddress()) {
					throw new ParameterLocalAccessRequestedException("El host de la URL proporcionada para el servidor intermedio es local: " + result); //$NON-NLS-1$
				}
			}
			catch (final UnknownHostException e) {
				throw new ParameterLocalAccessRequestedException("El host de la URL proporcionada para el servidor intermedio (" + result + ") no se encuentra: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// The check runs on the decoded URL, so an encoded "%3F" or "%3D" is rejected as well.
		if(result.toString().indexOf('?') != -1 || result.toString().indexOf('=') != -1) {
			throw new ParameterException("Se han encontrado parametros en la URL del servlet: " + result); //$NON-NLS-1$
		}

		return result;
	}

	/** Procesa una URL de invocaci&oacute;n del programa por protocolo devolviendo los par&aacute;metros en
	 * ella encontrados.
	 * @param urlInvocation URL de invocaci&oacute;n.
	 * @return Mapa con los par&aacute;metros de la URL.
	 * @throws UnsupportedEncodingException Si el conjunto de caracteres con el que se codifican
	 * los caracteres de la URL no es reconocido. */
	private static Map<String, String> parseUri(final String urlInvocation) throws UnsupportedEncodingException {

		// Everything up to the first '?' is dropped. With no '?', indexOf gives -1, so the whole
		// string is parsed. Keys are not decoded, a repeated key keeps its last value, and "a=b=c"
		// yields key "a" with value "b=c".
		final Map<String, String> urlParams = new HashMap<>();

		// Eliminamos el tipo de protocolo y separamos los parametros
		for(final String par : urlInvocation.substring(urlInvocation.indexOf('?') + 1).split("&")) { //$NON-NLS-1$
			// Fragments without '=' are ignored, for example an empty piece from "&&".
			if (par.indexOf('=') < 0) {
				continue;
			}
			urlParams.put(
				par.substring(0, par.indexOf('=')),
				// Se admiten parametros sin valor
				par.indexOf('=') == par.length() - 1 ?
					"" : //$NON-NLS-1$
					URLDecoder.decode(
						par.substring(par.indexOf('=') + 1),
						DEFAULT_ENCODING.toString()
					)
			);
		}
		return urlParams;
	}

	/** Comprueba la validez y efectividad de la clave de cifrado suministrada, si es v&aacute;lida se devuelve si no se lanza excepci&oacute;n.
	 * @param urlParams Contenedor de par&aacute;metros.
	 * @return Clave si existe.
	 * @throws ParameterException En caso de no cumplir las pol&iacute;ticas. */
	private static String verifyCipherKey(final Map<String, String> urlParams) throws ParameterException {
		// Returning null means the data travels unencrypted. The length is checked on the
		// untrimmed value, so "12345678" passes and 7 or 9 characters fail.
		if(!urlParams.containsKey(PARAM_KEY)) {
			return null;
		}
		final String key = urlParams.get(PARAM_KEY);
		if(key == null || key.length() == 0) {
			return null;
		}
		if(key.length() != CIPHER_KEY_LENGTH) {
			throw new ParameterException("La longitud de la clave de cifrado no es correcta: " + key.length()); //$NON-NLS-1$
		}
		return key;
	}
}
