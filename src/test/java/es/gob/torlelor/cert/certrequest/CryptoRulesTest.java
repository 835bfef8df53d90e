/*
 * Checks the certificate handling that installation relies on. decodeSignedData must accept either
 * a PKCS#7 or a bare X.509 encoding and reject anything else with CertificateException.
 * getUserCert must pick the user certificate out of a decoded pair, and getCertPath must complete
 * each known issuing CA up to its root. All certificates are issued for one 1024-bit key pair,
 * generated once when the class loads.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertChainBuilderException;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** Certificados y cadenas en los que se apoya la instalaci&oacute;n. */
public class CryptoRulesTest {

	private static final KeyPair KEYS;
	static {
		try {
			// Generated once for the whole class; a failure becomes an IllegalStateException, so
			// none of the tests can run.
			KEYS = CryptoUtil.generateKeyPair(1024, null);
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void signedDataIsReadAsPkcs7OrAsABareCertificate() throws Exception {
		final X509Certificate user = TestCerts.issue(KEYS.getPublic(), "USUARIO", "AC_FNMT_Usuarios"); //$NON-NLS-1$ //$NON-NLS-2$
		final X509Certificate ca = TestCerts.ca("AC_FNMT_Usuarios"); //$NON-NLS-1$
		// The CA is placed first, so getUserCert has to return the certificate at position one,
		// not position zero.
		final X509Certificate[] fromP7 = CryptoUtil.decodeSignedData(TestCerts.p7(ca, user));
		assertEquals(2, fromP7.length);
		assertEquals(user, CertPathUtil.getUserCert(fromP7));
		assertEquals(user, CryptoUtil.decodeSignedData(user.getEncoded())[0]);
		try {
			CryptoUtil.decodeSignedData(new byte[] { 1, 2, 3 });
			fail("Garbage decoded"); //$NON-NLS-1$
		}
		catch (final CertificateException e) {
			// Ni PKCS#7 ni X.509
		}
	}

	@Test
	public void eachCaFamilyChainsToItsRoot() throws Exception {
		// Pairs of issuing CA and the root it must reach; several CAs share a root, e.g. the
		// first, fourth and last rows all end at the same one.
		final String[][] families = {
			{ "AC_FNMT_Usuarios", "AC_Raiz_FNMT-RCM_SHA256" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "AC_FNMT_Usuarios_PRE", "AC_Raiz_FNMT-RCM_SHA256_PRE" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "AC_Personas_Fisicas_DES", "AC_Raiz_FNMT-RCM_SHA256_DES" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "AC_Representacion_DES", "AC_Raiz_FNMT-RCM_SHA256" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "AC_Administracion_Publica_SHA256_PRE", "AC_Raiz_FNMT-RCM_SHA256_PRE" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "AC_Componentes_Informaticos_SHA256_DES", "AC_Raiz_FNMT-RCM_SHA256_DES" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "CA_SectorPublico", "AC_Raiz_FNMT-RCM_SHA256" }, //$NON-NLS-1$ //$NON-NLS-2$
		};
		for (final String[] family : families) {
			final X509Certificate user = TestCerts.issue(KEYS.getPublic(), "USUARIO", family[0]); //$NON-NLS-1$
			final X509Certificate[] path = CertPathUtil.getCertPath(user);
			// Each path is user, issuing CA, root, so exactly three entries; the CA name labels a
			// failing assertion.
			assertEquals(family[0], 3, path.length);
			assertEquals(TestCerts.ca(family[0]), path[1]);
			assertEquals(TestCerts.ca(family[1]), path[2]);
			// Also checks by name that the root issued the intermediate, so the last two entries
			// are in issuer order.
			assertEquals(path[1].getIssuerX500Principal(), path[2].getSubjectX500Principal());
		}
		final X509Certificate root = TestCerts.ca("AC_Raiz_FNMT-RCM_SHA256_PRE"); //$NON-NLS-1$
		// A root passed on its own gives a one-element path holding only itself.
		assertArrayEquals(new X509Certificate[] { root }, CertPathUtil.getCertPath(root));

		// Una CA desconocida no tiene cadena: se instala lo recibido
		final X509Certificate[] received = { TestCerts.issue(KEYS.getPublic(), "USUARIO", "AC_SSLEV_PRO") }; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			CertPathUtil.getCertPath(received[0]);
			fail("Unknown issuer chained"); //$NON-NLS-1$
		}
		catch (final CertChainBuilderException e) {
			// assertSame requires that buildCertPath returns the very array it was given when
			// getCertPath cannot build a chain.
			assertSame(received, CertPathUtil.buildCertPath(received));
		}
	}
}
