/*
 * Points the updater at a TestServer path that serves a version text. A version newer than the
 * current one, accepted with YES, must clear CertRequest.execApp. The current version itself must
 * raise no dialog and leave execApp set.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** Comprobaci&oacute;n de actualizaciones del arranque normal (trabajo 1). */
public class UpdaterTest {

	/**
	 * The URL preference outlives the test, so it is removed here along with resetting execApp.
	 */
	@After
	public void restore() {
		CertRequest.execApp = true;
		PreferencesManager.remove(Updater.PREFERENCE_UPDATE_VERSION_URL);
	}

	@Test
	public void aNewerVersionAcceptedByTheUserEndsTheApplication() throws Exception {
		try (TestServer server = new TestServer()) {
			PreferencesManager.put(Updater.PREFERENCE_UPDATE_VERSION_URL, server.url("/version")); //$NON-NLS-1$
			server.store.put("/version", Updater.getCurrentVersionText() + ".1"); //$NON-NLS-1$ //$NON-NLS-2$
			TestUi.install(Integer.valueOf(JOptionPane.YES_OPTION));
			Updater.checkForUpdates(null);
			assertFalse(CertRequest.execApp);

			CertRequest.execApp = true;
			server.store.put("/version", Updater.getCurrentVersionText()); //$NON-NLS-1$
			// With no answers queued, any question would throw, and the size check shows no
			// message was shown either.
			TestUi.install();
			Updater.checkForUpdates(null);
			assertTrue(CertRequest.execApp);
			assertEquals(0, TestUi.SHOWN.size());
		}
	}
}
