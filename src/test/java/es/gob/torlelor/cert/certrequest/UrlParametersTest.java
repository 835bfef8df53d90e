/*
 * Feeds fnmtcr links to UrlParametersFnmtRequest.setParameters. Links lacking fileid or the
 * storage servlet fail with UrlParameterMissingException, and other bad values fail with some
 * ParameterException. Parameters fetched from a TestServer through rtservlet are checked by the
 * same rules. Option values that are not valid fall back to defaults.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.gob.afirma.core.misc.protocol.ParameterException;

import org.junit.Test;

/** Reglas de los par&aacute;metros del enlace. */
public class UrlParametersTest {

	private static ParameterException refused(final String link) {
		try {
			new UrlParametersFnmtRequest().setParameters(link);
		}
		catch (final ParameterException e) {
			return e;
		}
		// fail throws, so the null return is never reached.
		fail("Accepted: " + link); //$NON-NLS-1$
		return null;
	}

	@Test
	public void missingAndBadParametersAreRefused() throws Exception {
		assertTrue(refused("fnmtcr://request?stservlet=http://localhost/st") instanceof UrlParameterMissingException); //$NON-NLS-1$
		assertTrue(refused("fnmtcr://request?fileid=1") instanceof UrlParameterMissingException); //$NON-NLS-1$
		// Every required parameter is present, so this refusal comes from another rule.
		assertFalse(refused("fnmtcr://request?fileid=1&stservlet=http://localhost/st&key=1234567") instanceof UrlParameterMissingException); //$NON-NLS-1$
		refused("fnmtcr://request?fileid=1&stservlet=ftp://localhost/st"); //$NON-NLS-1$
		// The servlet URL carries an encoded query, ?a=b once decoded.
		refused("fnmtcr://request?fileid=1&stservlet=http://localhost/st%3Fa%3Db"); //$NON-NLS-1$
		try (TestServer server = new TestServer()) {
			// El servidor intermedio no tiene los parametros
			refused("fnmtcr://request?fileid=none&rtservlet=" + server.url("/rt")); //$NON-NLS-1$ //$NON-NLS-2$
			// A los parametros guardados les falta el servlet de guardado: no se descargan otra vez
			server.store.put("nost", "<params><e k=\"fileid\" v=\"nost\"/></params>"); //$NON-NLS-1$ //$NON-NLS-2$
			// TestServer returns this entry for op=get with id nost; it has a fileid but no
			// stservlet.
			assertTrue(refused("fnmtcr://request?fileid=nost&rtservlet=" + server.url("/rt")) instanceof UrlParameterMissingException); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void requestOptionsFallBackToTheirDefaults() throws Exception {
		final UrlParametersFnmtRequest param = new UrlParametersFnmtRequest();
		param.setParameters("fnmtcr://request?fileid=1&stservlet=http://localhost/st&keylength=dos&keytype=dsa&csrtype=p10&forcecard=si"); //$NON-NLS-1$
		// keylength "dos" is not a number and ends as 2048; keytype dsa ends as RSA, and forcecard
		// "si" as false.
		assertEquals(2048, param.getKeyLength());
		assertEquals(KeyType.RSA, param.getKeyType());
		assertEquals(CsrType.PKCS10, param.getCsrType());
		assertEquals(Boolean.FALSE, param.getForceCard());
		// The spaces around SPKAC are ignored.
		assertEquals(CsrType.SPKAC, CsrType.getCsrType(" SPKAC ")); //$NON-NLS-1$
	}
}
