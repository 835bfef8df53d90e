package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.gob.afirma.core.misc.Base64;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

/** Trabajos 7 y 9, desde el JAR construido: instalaci&oacute;n de un certificado con clave software en
 * el almac&eacute;n NSS compartido y, mediante el segundo proceso del programa, en el perfil de Firefox,
 * sobre el NSS sustituto de <code>stubs/nss-setup.sh</code>. */
public class InstallIT {

	private static final String HOME = System.getProperty("user.home");

	@Before
	public void setUp() throws Exception {
		// Clears any password kept from an earlier test, so the install asks for it again.
		OperationSoft.getKeyPasswordCallback().setPassword(null);
		final ProcessBuilder pb = new ProcessBuilder("bash", "stubs/nss-setup.sh").inheritIO(); //$NON-NLS-1$ //$NON-NLS-2$
		pb.environment().put("HOME", HOME); //$NON-NLS-1$
		// The setup script must succeed before each test. HOME points it at the test user's
		// directory.
		assertEquals(0, pb.start().waitFor());
	}

	private static String certutil(final String option, final String db) throws Exception {
		final Process p = new ProcessBuilder("certutil", option, "-d", "sql:" + HOME + db).redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Closing standard input keeps certutil from waiting for input that never comes.
		p.getOutputStream().close();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String sent(final TestServer server, final String fileId) throws Exception {
		return new String(Base64.decode(server.store.get(fileId), true), StandardCharsets.UTF_8);
	}

	@Test
	public void installGoesToTheSystemStoreAndFirefoxAndWritesTheBackup() throws Exception {
		// El segundo proceso usa el Java que acompane al JAR: uno que contesta a su dialogo
		final File jarJava = new File(new File(Util.getJarPath()).getParentFile(), "jre/bin/java"); //$NON-NLS-1$
		jarJava.getParentFile().mkdirs();
		Files.writeString(jarJava.toPath(), "#!/bin/sh\nshift 2\nexec '" + System.getProperty("java.home") + "/bin/java' -Duser.home='" + HOME //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "' -Dtestui.answers=clave -cp '" + System.getProperty("java.class.path") + "' " + TestUi.class.getName() + " \"$@\"\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		jarJava.setExecutable(true);

		try (TestServer server = new TestServer()) {
			final PublicKey key = OperationSoftTest.requestKeys(server, "i1", "clave"); //$NON-NLS-1$ //$NON-NLS-2$
			final X509Certificate cert = TestCerts.issue(key, "USUARIO INSTALADO", "AC_FNMT_Usuarios"); //$NON-NLS-1$ //$NON-NLS-2$
			// The certificate is sent gzipped together with its issuing CA.
			final byte[] p7 = CryptoUtil.gzipBytes(TestCerts.p7(cert, TestCerts.ca("AC_FNMT_Usuarios"))); //$NON-NLS-1$
			final File backup = new File(HOME, "backup.p12"); //$NON-NLS-1$

			TestUi.install("clave", Integer.valueOf(JOptionPane.YES_OPTION), backup); //$NON-NLS-1$
			final UrlParametersFnmtInstall param = new UrlParametersFnmtInstall();
			param.setParameters("fnmtcr://install?fileid=i1&stservlet=" + server.url("/st") + "&cert=" + Base64.encode(p7, true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new OperationSoftLinux().doInstall(param.getSignedData(), param.getStorageServletUrl(), param.getDesKey(), param.getFileId());

			assertEquals("OK", sent(server, "i1")); //$NON-NLS-1$ //$NON-NLS-2$
			// Both the shared store and the browser profile must list the certificate (-L) and its
			// private key (-K).
			for (final String db : new String[] { "/.pki/nssdb", "/.mozilla/firefox/stub.default" }) { //$NON-NLS-1$ //$NON-NLS-2$
				assertTrue(db, certutil("-L", db).contains("USUARIO INSTALADO")); //$NON-NLS-1$ //$NON-NLS-2$
				assertTrue(db, certutil("-K", db).contains("USUARIO INSTALADO")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			final KeyStore p12 = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
			try (InputStream is = new FileInputStream(backup)) {
				p12.load(is, "clave".toCharArray()); //$NON-NLS-1$
			}
			final String alias = p12.aliases().nextElement();
			assertNotNull(p12.getKey(alias, "clave".toCharArray())); //$NON-NLS-1$
			// Three entries means user, issuing CA and root. Only two were sent, so install
			// completed the chain before writing the backup.
			assertEquals(3, p12.getCertificateChain(alias).length);
		}
		finally {
			// The script is removed even when the test fails, so it does not affect later tests.
			jarJava.delete();
		}
	}

	@Test
	public void aWrongPasswordSendsErr209() throws Exception {
		try (TestServer server = new TestServer()) {
			final PublicKey key = OperationSoftTest.requestKeys(server, "i2", "clave"); //$NON-NLS-1$ //$NON-NLS-2$
			final X509Certificate cert = TestCerts.issue(key, "USUARIO ERRONEO", "AC_FNMT_Usuarios"); //$NON-NLS-1$ //$NON-NLS-2$

			TestUi.install("mala"); //$NON-NLS-1$
			// A bare DER certificate and no DES key are passed, so the data is not ciphered. The
			// wrong password "mala" must produce an ERR-209 reply.
			new OperationSoftLinux().doInstall(cert.getEncoded(), new URL(server.url("/st")), null, "i2"); //$NON-NLS-1$ //$NON-NLS-2$

			assertTrue(sent(server, "i2").startsWith("ERR-209: ")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
