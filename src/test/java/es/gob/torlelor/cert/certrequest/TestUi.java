/*
 * Replaces the platform's dialogs with a script kept in static fields. install clears the answer
 * queue and the record of texts, queues the given answers and registers a new instance. Each
 * question dialog records its text and takes the next answer, cast to its return type: String for
 * passwords, Integer for confirmations, File for saving. CANCEL makes it throw
 * AOCancelledOperationException, and an empty queue makes it throw IllegalStateException. Message
 * dialogs only record their text. Because the state is static, install must run before the code
 * under test asks anything.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.core.ui.AOUIManager;
import es.gob.afirma.core.ui.GenericFileFilter;
import es.gob.afirma.core.ui.KeyStoreDialogManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.JOptionPane;

/** Di&aacute;logos que contesta la prueba: cada pregunta toma la siguiente respuesta de la cola (una
 * contrase&ntilde;a, una opci&oacute;n, un fichero en el que guardar o {@link #CANCEL}); se guardan
 * todos los textos mostrados. */
final class TestUi implements AOUIManager {

	/**
	 * Compared by identity, so no other queued answer can be taken for it.
	 */
	static final Object CANCEL = new Object();

	static final Deque<Object> ANSWERS = new ArrayDeque<>();

	static final List<String> SHOWN = new ArrayList<>();

	static void install(final Object... answers) {
		ANSWERS.clear();
		SHOWN.clear();
		for (final Object a : answers) {
			ANSWERS.add(a);
		}
		AOUIFactory.setUIManager(new TestUi());
	}

	/**
	 * The text is recorded before the empty check, so an unexpected dialog still appears in SHOWN.
	 */
	private static Object next(final Object message) {
		SHOWN.add(String.valueOf(message));
		if (ANSWERS.isEmpty()) {
			throw new IllegalStateException("Unexpected dialog: " + message);
		}
		final Object answer = ANSWERS.poll();
		if (answer == CANCEL) {
			throw new AOCancelledOperationException("cancelled by the test");
		}
		return answer;
	}

	@Override
	public char[] getPassword(final String text, final Object c) {
		return ((String) next(text)).toCharArray();
	}

	@Override
	public char[] getPassword(final String text, final Object c, final String chars, final boolean beep, final Object icon) {
		return getPassword(text, c);
	}

	@Override
	public char[] getDoublePassword(final String text, final String text2, final Object c, final String chars, final boolean beep, final Object icon) {
		// Both prompts collapse into one. Only the first text is recorded, and one answer serves
		// as both the password and its confirmation.
		return getPassword(text, c);
	}

	@Override
	public int showConfirmDialog(final Object c, final Object message, final String title, final int optionType, final int messageType) {
		return ((Integer) next(message)).intValue();
	}

	@Override
	public File saveDataToFile(final byte[] data, final String title, final String dir, final String name,
			final List<GenericFileFilter> filters, final Object parent) throws IOException {
		// The title is what gets recorded. The data is written to the queued file, replacing
		// anything it held.
		final File file = (File) next(title);
		Files.write(file.toPath(), data);
		return file;
	}

	@Override
	public void showMessageDialog(final Object c, final Object message, final String title, final int type) {
		// Messages take no answer from the queue.
		SHOWN.add(String.valueOf(message));
	}

	@Override
	public void showMessageDialog(final Object c, final Object message, final String title, final int type, final Object icon) {
		SHOWN.add(String.valueOf(message));
	}

	@Override
	public void showErrorMessage(final Object c, final Object message, final String title, final int type) {
		SHOWN.add(String.valueOf(message));
	}

	@Override
	public Object showInputDialog(final Object c, final Object message, final String title, final int type,
			final Object icon, final Object[] values, final Object initial) {
		// Dialogs that no test answers throw instead of returning a value.
		throw new UnsupportedOperationException();
	}

	@Override
	public String showCertificateSelectionDialog(final Object c, final KeyStoreDialogManager dialogManager) {
		throw new UnsupportedOperationException();
	}

	@Override
	public File[] getLoadFiles(final String title, final String dir, final String name, final String[] exts,
			final String desc, final boolean dirs, final boolean multi, final Object icon, final Object parent) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The codes are JOptionPane's, so tests can queue JOptionPane.YES_OPTION and the like.
	 */
	@Override public int getPlainMessageCode() { return JOptionPane.PLAIN_MESSAGE; }
	@Override public int getYesNoOptionCode() { return JOptionPane.YES_NO_OPTION; }
	@Override public int getWarningMessageCode() { return JOptionPane.WARNING_MESSAGE; }
	@Override public int getErrorMessageCode() { return JOptionPane.ERROR_MESSAGE; }
	@Override public int getYesOptionCode() { return JOptionPane.YES_OPTION; }
	@Override public int getNoOptionCode() { return JOptionPane.NO_OPTION; }
	@Override public int getOkCancelOptionCode() { return JOptionPane.OK_CANCEL_OPTION; }
	@Override public int getOkOptionCode() { return JOptionPane.OK_OPTION; }
	@Override public int getInformationMessageCode() { return JOptionPane.INFORMATION_MESSAGE; }
	@Override public int getQuestionMessageCode() { return JOptionPane.QUESTION_MESSAGE; }

	/** Arranca el programa en este proceso contestando sus di&aacute;logos con las contrase&ntilde;as
	 * dadas, para las pruebas que lo ejecutan como segundo proceso; imprime los textos mostrados.
	 * @param args Argumentos del programa; la propiedad "testui.answers" tiene las contrase&ntilde;as. */
	public static void main(final String[] args) {
		// The property is split on commas, so a password cannot contain one. An unset or empty
		// property queues a single empty password.
		install((Object[]) System.getProperty("testui.answers", "").split(",")); //$NON-NLS-1$
		// The hook prints the record when the JVM exits, System.exit included, so a parent process
		// can read it from standard output.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("SHOWN=" + SHOWN))); //$NON-NLS-1$
		CertRequest.main(args);
	}
}
