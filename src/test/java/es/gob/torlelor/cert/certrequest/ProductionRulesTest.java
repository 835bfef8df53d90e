/*
 * Checks that the program is built outside debug mode and that two production rules hold. First,
 * servlet URLs are refused unless they are remote HTTPS. Second, the key database returns or
 * deletes a stored private key only when given the password it was encrypted with. The key test
 * leaves the database with as many keys as it found, and reopens it after closing to prove that.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.misc.protocol.ParameterException;
import es.gob.afirma.core.misc.protocol.ParameterLocalAccessRequestedException;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.security.KeyPair;

import org.junit.Test;

/** Reglas que se cumplen fuera del modo de depuraci&oacute;n. */
public class ProductionRulesTest {

	/**
	 * Returns the ParameterException that validateURL throws so the caller can check its subtype;
	 * a URL that passes makes the test fail with an AssertionError.
	 */
	private static ParameterException refused(final String url) {
		try {
			UrlParametersFnmt.validateURL(url);
		}
		catch (final ParameterException e) {
			return e;
		}
		throw new AssertionError("Accepted: " + url); //$NON-NLS-1$
	}

	@Test
	public void onlyRemoteHttpsServletsAreAccepted() {
		assertFalse(CertRequest.DEBUG);
		// Plain HTTP to a remote host is refused, but not as a local access request.
		assertFalse(refused("http://intermediate.invalid/st") instanceof ParameterLocalAccessRequestedException); //$NON-NLS-1$
		// HTTPS to localhost is refused as a local access request.
		assertTrue(refused("https://localhost/st") instanceof ParameterLocalAccessRequestedException); //$NON-NLS-1$
	}

	@Test
	public void storedKeysAreFoundAndDeletedOnlyWithTheirPassword() throws Exception {
		final KeyPair kp = CryptoUtil.generateKeyPair(1024, null);
		final DerbyPrivateKeyDao dao = DaoFactory.getDao();
		// Taken before anything is stored and compared at the end, to show the test leaves no key
		// behind.
		final int keys = dao.countPrivateKeys();
		dao.storePrivateKey(Base64.encode(CryptoUtil.encodePkcs8(kp.getPrivate(), "clave".toCharArray())), kp.getPublic()); //$NON-NLS-1$
		assertNull(dao.getPrivateKey(kp.getPublic(), "mala".toCharArray())); //$NON-NLS-1$

		// A delete with the wrong password must leave the key in place, as the lookup with the
		// right password on the next line proves.
		dao.deletePrivateKey(kp.getPublic(), "mala".toCharArray()); //$NON-NLS-1$
		assertTrue(CryptoUtil.matches(kp.getPublic(), dao.getPrivateKey(kp.getPublic(), "clave".toCharArray()))); //$NON-NLS-1$
		dao.deletePrivateKey(kp.getPublic(), "clave".toCharArray()); //$NON-NLS-1$
		assertNull(dao.getPrivateKey(kp.getPublic(), "clave".toCharArray())); //$NON-NLS-1$

		// Las claves en tarjeta se recuerdan por la huella de su clave publica
		dao.storeCkaId(Pkcs11Util.getPublicKeyHash(kp.getPublic()), "123456789"); //$NON-NLS-1$
		assertTrue(dao.isKeyOnSmartcard(kp.getPublic()));
		dao.deleteCkaId(kp.getPublic());
		assertFalse(dao.isKeyOnSmartcard(kp.getPublic()));
		dao.close();

		// La base de datos se vuelve a abrir tras cerrarla
		assertEquals(keys, DaoFactory.getDao().countPrivateKeys());
		// Each getDao call here yields a working DAO after the earlier close(), and this second
		// one is closed too.
		DaoFactory.getDao().close();
	}
}
