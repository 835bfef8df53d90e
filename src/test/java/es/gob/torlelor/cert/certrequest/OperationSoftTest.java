package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.gob.afirma.core.misc.Base64;

import java.security.PublicKey;
import java.security.Security;

import javax.swing.JOptionPane;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.Test;

/** Trabajos 4 y 5: solicitud de certificado con claves software, con los par&aacute;metros en el enlace
 * o guardados en el servidor intermedio. */
public class OperationSoftTest {

	static {
		// Como lo hace el programa antes de cada operacion
		if (Security.getProvider("BCFIPS") == null) { //$NON-NLS-1$
			// The provider is registered at most once per JVM, because the null check skips a
			// second add.
			Security.addProvider(new BouncyCastleFipsProvider());
		}
	}

	/** Ejecuta un enlace de solicitud como lo hace el programa (claves software salvo que el enlace
	 * fuerce la tarjeta). */
	static void request(final String link) throws Exception {
		// Only forcecard=true selects OperationCard. A false or absent value uses software keys.
		final UrlParametersFnmtRequest param = new UrlParametersFnmtRequest();
		param.setParameters(link);
		(Boolean.TRUE.equals(param.getForceCard()) ? new OperationCard() : new OperationSoft()).doRequest(param.getKeyType(), param.getKeyLength(), param.getCsrType(),
				param.getStorageServletUrl(), param.getDesKey(), param.getFileId());
	}

	/** Hace una solicitud con los datos en Base64 sin cifrar y devuelve la clave p&uacute;blica enviada. */
	static PublicKey requestKeys(final TestServer server, final String fileId, final String password) throws Exception {
		TestUi.install(password, password);
		request("fnmtcr://request?fileid=" + fileId + "&stservlet=" + server.url("/st") + "&forcecard=false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return TestCerts.spkacKey(Base64.decode(server.store.get(fileId), true));
	}

	@Test
	public void requestStoresTheEncryptedKeyAndSendsTheCipheredSpkac() throws Exception {
		try (TestServer server = new TestServer()) {
			// Una contrasena vacia se vuelve a pedir
			TestUi.install("", "clave"); //$NON-NLS-1$ //$NON-NLS-2$
			// With key= in the link the reply is DES ciphered. Without it, as in requestKeys, the
			// reply is plain Base64.
			request("fnmtcr://request?fileid=f1&stservlet=" + server.url("/st") + "&key=12345678&forcecard=false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The empty first answer must bring up the message for an empty password before the
			// second answer is used.
			assertTrue(TestUi.SHOWN.contains(CertRequestMessages.getString("OperationSoft.9"))); //$NON-NLS-1$

			final PublicKey key = TestCerts.spkacKey(
				CypherDataManager.decipherData(server.store.get("f1").getBytes(), "12345678".getBytes()) //$NON-NLS-1$ //$NON-NLS-2$
			);
			assertNotNull(DaoFactory.getDao().getPrivateKey(key, "clave".toCharArray())); //$NON-NLS-1$
			// A different password must not open the stored key: getPrivateKey returns null rather
			// than throwing.
			assertNull(DaoFactory.getDao().getPrivateKey(key, "otra".toCharArray())); //$NON-NLS-1$
			DaoFactory.getDao().close();
		}
	}

	@Test
	public void parametersKeptOnTheServerAreDownloadedAndDeciphered() throws Exception {
		try (TestServer server = new TestServer()) {
			// The ciphered XML holds the real fileid and stservlet. The link only names entry p2
			// and the rtservlet to fetch it from.
			final String xml = "<params><e k=\"fileid\" v=\"f2\"/><e k=\"stservlet\" v=\"" + server.url("/st") + "\"/></params>"; //$NON-NLS-1$ //$NON-NLS-2$
			server.store.put("p2", CypherDataManager.cipherData(xml.getBytes(), "87654321".getBytes())); //$NON-NLS-1$ //$NON-NLS-2$
			TestUi.install("clave"); //$NON-NLS-1$
			request("fnmtcr://request?fileid=p2&rtservlet=" + server.url("/rt") + "&key=87654321"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// The result is stored under f2, the id taken from the downloaded parameters, not
			// under p2.
			final PublicKey key = TestCerts.spkacKey(Base64.decode(server.store.get("f2"), true)); //$NON-NLS-1$
			assertNotNull(DaoFactory.getDao().getPrivateKey(key, "clave".toCharArray())); //$NON-NLS-1$
			DaoFactory.getDao().close();
		}
	}

	@Test
	public void unsupportedRequestsAndAGivenUpPasswordSendErrorsAndStoreNothing() throws Exception {
		try (TestServer server = new TestServer()) {
			// The key count is taken first to show that no error path stores a key.
			final int keys = DaoFactory.getDao().countPrivateKeys();
			final String link = "fnmtcr://request?stservlet=" + server.url("/st") + "&fileid="; //$NON-NLS-1$ //$NON-NLS-2$

			TestUi.install();
			// Expected replies: ecdsa gives ERR-200, pkcs10 gives ERR-203 and a cancelled password
			// gives ERR-230.
			request(link + "e1&keytype=ecdsa"); //$NON-NLS-1$
			TestUi.install("clave"); //$NON-NLS-1$
			request(link + "e2&csrtype=pkcs10"); //$NON-NLS-1$
			TestUi.install(TestUi.CANCEL, Integer.valueOf(JOptionPane.YES_OPTION));
			request(link + "e3"); //$NON-NLS-1$

			assertTrue(new String(Base64.decode(server.store.get("e1"), true)).startsWith("ERR-200: ")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(new String(Base64.decode(server.store.get("e2"), true)).startsWith("ERR-203: ")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(new String(Base64.decode(server.store.get("e3"), true)).startsWith("ERR-230: ")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(keys, DaoFactory.getDao().countPrivateKeys());
			DaoFactory.getDao().close();
		}
	}
}
