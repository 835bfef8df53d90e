/*
 * Drives CertRequest.main as a user would. A plain start must show the current version, and a
 * second JVM started on TestUi must exit with 255 and print the refusal message. -install and
 * -uninstall must create and then remove the application directory and its preferences, and
 * malformed links must end on the generic error dialog. The last test checks that proxy
 * preferences are copied into the JVM's proxy system properties.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Trabajos 1, 2, 3 y 10: arranque normal, instalaci&oacute;n y desinstalaci&oacute;n silenciosas y
 * enlace err&oacute;neo. */
public class CertRequestTest {

	@Test
	public void plainStartShowsAboutAndASecondStartIsRefused() throws Exception {
		TestUi.install();
		CertRequest.main(new String[0]);
		// SHOWN holds the texts the UI displayed, in order; the first one must contain the current
		// version text.
		assertTrue(TestUi.SHOWN.toString(), TestUi.SHOWN.get(0).contains(Updater.getCurrentVersionText()));

		// A separate JVM with the same user.home and classpath tries to start while this one is
		// running; all its output is read before waitFor, so the child cannot block on a full
		// pipe.
		final Process second = new ProcessBuilder(
			System.getProperty("java.home") + "/bin/java", //$NON-NLS-1$
			"-Duser.home=" + System.getProperty("user.home"), //$NON-NLS-1$ //$NON-NLS-2$
			"-cp", System.getProperty("java.class.path"), //$NON-NLS-1$ //$NON-NLS-2$
			TestUi.class.getName()
		).redirectErrorStream(true).start();
		final String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The child's output is used as the failure message, so a wrong exit code shows what the
		// second start printed.
		assertEquals(out, 255, second.waitFor());
		assertTrue(out, out.contains(CertRequestMessages.getString("CertRequest.0"))); //$NON-NLS-1$
	}

	@Test
	public void installCreatesTheKeyDatabaseAndUninstallRemovesAllTraces() throws Exception {
		// Se parte de un usuario sin directorio de la aplicacion
		CertRequest.main(new String[] { "-uninstall" }); //$NON-NLS-1$
		assertFalse(new File(CertRequest.APPLICATION_HOME).exists());

		CertRequest.main(new String[] { "-install" }); //$NON-NLS-1$
		// FnmtKeys is the directory left behind when install opens and closes the key database.
		assertTrue(new File(CertRequest.APPLICATION_HOME, "FnmtKeys").isDirectory()); //$NON-NLS-1$

		// A preference is set so that the next uninstall has something to clear; it must read back
		// as null afterwards.
		PreferencesManager.put(PreferencesManager.PREFERENCE_GENERAL_PROXY_HOST, "proxy"); //$NON-NLS-1$
		CertRequest.main(new String[] { "-uninstall" }); //$NON-NLS-1$
		assertFalse(new File(CertRequest.APPLICATION_HOME).exists());
		assertNull(PreferencesManager.get(PreferencesManager.PREFERENCE_GENERAL_PROXY_HOST));
	}

	@Test
	public void wrongLinksShowTheErrorDialog() {
		final String error = CertRequestMessages.getString("CertRequest.5"); //$NON-NLS-1$
		TestUi.install();
		CertRequest.main(new String[] { "fnmtcr://other?fileid=1" }); //$NON-NLS-1$
		assertEquals(error, TestUi.SHOWN.get(TestUi.SHOWN.size() - 1));

		TestUi.install();
		// %25%25 becomes %% once URL-decoded, and that is not valid Base64, so the cert parameter
		// fails and the same error text as the unknown operation is expected.
		CertRequest.main(new String[] { "fnmtcr://install?fileid=1&stservlet=http://localhost/st&cert=%25%25" }); //$NON-NLS-1$
		assertEquals(error, TestUi.SHOWN.get(TestUi.SHOWN.size() - 1));
	}

	@Test
	public void proxyPreferencesSetTheJvmProxy() {
		PreferencesManager.putBoolean(PreferencesManager.PREFERENCE_GENERAL_PROXY_SELECTED, true);
		PreferencesManager.put(PreferencesManager.PREFERENCE_GENERAL_PROXY_HOST, "proxy.invalid"); //$NON-NLS-1$
		PreferencesManager.put(PreferencesManager.PREFERENCE_GENERAL_PROXY_PORT, "3128"); //$NON-NLS-1$
		PreferencesManager.put(PreferencesManager.PREFERENCE_GENERAL_PROXY_EXCEPTIONS, "localhost; *.local"); //$NON-NLS-1$
		try {
			ProxyUtil.setProxySettings();
			assertTrue(ProxyUtil.isProxyEnabled());
			assertEquals("proxy.invalid", System.getProperty("https.proxyHost")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("3128", System.getProperty("http.proxyPort")); //$NON-NLS-1$ //$NON-NLS-2$
			// The semicolon-separated exceptions come back with | separators and no spaces.
			assertEquals("localhost|*.local", System.getProperty("http.nonProxyHosts")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally {
			// Removing only the selected flag is enough for isProxyEnabled to return false, as
			// checked after the finally block; host, port and exceptions stay stored.
			PreferencesManager.remove(PreferencesManager.PREFERENCE_GENERAL_PROXY_SELECTED);
		}
		assertFalse(ProxyUtil.isProxyEnabled());
	}
}
