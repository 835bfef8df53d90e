/*
 * Runs the card request and install flows end to end against a local TestServer. setUp writes a
 * compatible ATR to the file named by the cardstub.atr property and sets CardUtil.continueWait to
 * true again. Each test passes a request link with forcecard=true through
 * OperationSoftTest.request, then reads what was posted to the server store and lists the token's
 * objects with pkcs11-tool. The cancellation test removes the ATR file and uses a second thread to
 * act as the user clicking cancel in the wait dialog.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.gob.afirma.core.misc.Base64;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

/** Trabajos 6 y 8: claves generadas en tarjeta inteligente, sobre el lector, la tarjeta y el PKCS#11
 * sustitutos que construye <code>stubs/card.sh</code>. */
public class CardTest {

	private static final String CERES_ATR = "3BEF00004014802543455245535705600102039000"; //$NON-NLS-1$

	/**
	 * Read once when the class loads; without the cardstub.atr property Paths.get receives null
	 * and throws NullPointerException, so the class cannot initialise.
	 */
	private static final Path ATR_FILE = Paths.get(System.getProperty("cardstub.atr")); //$NON-NLS-1$

	@Before
	public void setUp() throws Exception {
		Files.createDirectories(ATR_FILE.getParent());
		Files.writeString(ATR_FILE, CERES_ATR);
		// Set on every run because the cancellation test's helper thread sets this static flag to
		// false when it fails, and that value would otherwise carry into the next test.
		CardUtil.continueWait = true;
	}

	private static void request(final TestServer server, final String fileId) throws Exception {
		OperationSoftTest.request("fnmtcr://request?fileid=" + fileId + "&stservlet=" + server.url("/st") + "&forcecard=true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String sent(final TestServer server, final String fileId) throws Exception {
		// Turns the Base64 text stored under fileId back into a UTF-8 string, passing the same
		// true flag that the tests use with Base64.encode.
		return new String(Base64.decode(server.store.get(fileId), true), StandardCharsets.UTF_8);
	}

	@Test
	public void requestMakesTheKeysOnTheCardAndRemembersTheirCkaId() throws Exception {
		// La biblioteca PKCS#11 se extrae de nuevo; las dependencias que no tiene no se escriben vacias
		final File libs = new File(CertRequest.APPLICATION_HOME, "LINUX/64"); //$NON-NLS-1$
		// listFiles returns null when the directory does not exist yet, so an empty array stands
		// in for it; deleting every file forces the request to extract the library again.
		for (final File lib : Objects.requireNonNullElse(libs.listFiles(), new File[0])) {
			Files.delete(lib.toPath());
		}
		try (TestServer server = new TestServer()) {
			TestUi.install("1234"); //$NON-NLS-1$
			request(server, "c1"); //$NON-NLS-1$
			// Compares against an exact one-element array, so any other file left in LINUX/64
			// fails the assertion.
			assertArrayEquals(new String[] { "libpkcs11-fnmtdnie.so" }, libs.list()); //$NON-NLS-1$
			final PublicKey key = TestCerts.spkacKey(Base64.decode(server.store.get("c1"), true)); //$NON-NLS-1$
			// The CKA_ID is looked up by the hash of the public key the server received in the
			// SPKAC, and the DAO is closed right after the lookup, before the assertions run.
			final String ckaId = DaoFactory.getDao().getCkaId(Pkcs11Util.getPublicKeyHash(key));
			DaoFactory.getDao().close();
			assertNotNull(ckaId);
			// The token listing shows the id as hex of its bytes, so the stored string is
			// formatted the same way, e.g. an id AB would be looked for as 4142.
			assertTrue(pkcs11Objects(), pkcs11Objects().contains(HexFormat.of().formatHex(ckaId.getBytes())));
		}
	}

	@Test
	public void installWritesTheCertificateNextToItsKeyOnTheCard() throws Exception {
		try (TestServer server = new TestServer()) {
			TestUi.install("1234"); //$NON-NLS-1$
			request(server, "c2"); //$NON-NLS-1$
			final X509Certificate cert = TestCerts.issue(
				TestCerts.spkacKey(Base64.decode(server.store.get("c2"), true)), "USUARIO TARJETA", "AC_FNMT_Usuarios" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			// A new set of PIN answers is installed for the install step.
			TestUi.install("1234"); //$NON-NLS-1$
			final UrlParametersFnmtInstall param = new UrlParametersFnmtInstall();
			param.setParameters("fnmtcr://install?fileid=c2&stservlet=" + server.url("/st") + "&cert=" + Base64.encode(TestCerts.p7(cert), true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new OperationSoftLinux().doInstall(param.getSignedData(), param.getStorageServletUrl(), param.getDesKey(), param.getFileId());

			assertEquals("OK", sent(server, "c2")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(pkcs11Objects(), pkcs11Objects().contains("USUARIO TARJETA")); //$NON-NLS-1$
		}
	}

	@Test
	public void waitingForACompatibleCardCanBeCancelled() throws Exception {
		// With no ATR file the request has to wait for a card, which lets the helper thread see
		// the first wait message.
		Files.delete(ATR_FILE);
		try (TestServer server = new TestServer()) {
			TestUi.install();
			final AtomicReference<Throwable> failure = new AtomicReference<>();
			final Thread user = new Thread(() -> {
				try {
					awaitText(CertRequestMessages.getString("CardUtil.2")); //$NON-NLS-1$
					// Writes an ATR that no family mask accepts, so the dialog moves on to the
					// second message instead of the request going ahead.
					Files.writeString(ATR_FILE, "3B0102030405"); //$NON-NLS-1$
					awaitText(CertRequestMessages.getString("CardUtil.3")).doClick(); //$NON-NLS-1$
				}
				catch (final Throwable e) {
					// Se deja de esperar la tarjeta para que la prueba termine con el fallo
					failure.set(e);
					CardUtil.continueWait = false;
				}
			});
			user.start();
			request(server, "c3"); //$NON-NLS-1$
			// The helper thread ends either after clicking cancel or after giving up, and any
			// failure it recorded is rethrown here.
			user.join();
			if (failure.get() != null) {
				throw new AssertionError(failure.get());
			}
			// Cancelling the wait is reported to the server as a text that starts with ERR-228.
			assertTrue(sent(server, "c3").startsWith("ERR-228: ")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Espera a que el di&aacute;logo de espera muestre un texto y devuelve su bot&oacute;n de cancelar. */
	private static AbstractButton awaitText(final String text) throws InterruptedException {
		// Polls up to 100 times at 100 ms intervals, about ten seconds in all, before failing with
		// the text that never appeared.
		for (int i = 0; i < 100; i++) {
			for (final Window w : Window.getWindows()) {
				// Only a CommonWaitDialog that is showing counts, and only the first JLabel found
				// inside it is compared with the text.
				if (w instanceof CommonWaitDialog && w.isShowing() && text.equals(find(w, JLabel.class).getText())) {
					return find(w, AbstractButton.class);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Not shown: " + text); //$NON-NLS-1$
	}

	/**
	 * Depth-first search that returns the first component of the given type; a branch holding a
	 * match is searched a second time to return it, and null comes back when nothing matches.
	 */
	private static <T> T find(final Container container, final Class<T> type) {
		for (final Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container && find((Container) c, type) != null) {
				return find((Container) c, type);
			}
		}
		return null;
	}

	private static String pkcs11Objects() throws Exception {
		// Lists the objects on the token labelled CARDSTUB after logging in with PIN 1234; stderr
		// is merged into the output, so error text also ends up in the assertion messages.
		final Process p = new ProcessBuilder("pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"--token-label", "CARDSTUB", "--login", "--pin", "1234", "-O").redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
