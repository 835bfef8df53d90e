package es.gob.torlelor.cert.certrequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** Di&aacute;logo modal de espera mientras se completa una tarea en segundo plano. */
final class CommonWaitDialog extends JDialog {

	private static final long serialVersionUID = -3587286327838591231L;

	/** Tarea que puede cancelarse desde el di&aacute;logo de espera. */
	interface Cancelable {

		/** Cancela la tarea. */
		void cancel();

		/** Obtiene el texto del bot&oacute;n de cancelaci&oacute;n.
		 * @return Texto del bot&oacute;n. */
		String getCancelText();

		/** Obtiene la descripci&oacute;n accesible del bot&oacute;n de cancelaci&oacute;n.
		 * @return Descripci&oacute;n accesible del bot&oacute;n. */
		String getAccesibleCancelText();
	}

	private final JLabel messageLabel = new JLabel();

	/** Indica si el di&aacute;logo ya se ha cerrado, por si la tarea termina antes de mostrarlo. */
	private volatile boolean closed = false;

	/** Crea el di&aacute;logo de espera.
	 * @param parent Ventana padre.
	 * @param message Mensaje de espera.
	 * @param title T&iacute;tulo del di&aacute;logo. */
	CommonWaitDialog(final Frame parent, final String message, final String title) {
		this(parent, message, title, null);
	}

	/** Crea el di&aacute;logo de espera con un bot&oacute;n para cancelar la tarea.
	 * @param parent Ventana padre.
	 * @param message Mensaje de espera.
	 * @param title T&iacute;tulo del di&aacute;logo.
	 * @param cancelable Tarea que se cancela con el bot&oacute;n, o {@code null} si no se puede cancelar. */
	CommonWaitDialog(final Frame parent, final String message, final String title, final Cancelable cancelable) {
		// Modal, so a setVisible(true) call blocks its caller until the dialog is disposed. Start
		// the background task before showing it.
		super(parent, title, true);
		// The window's close button does nothing. The dialog goes away only through dispose(),
		// which the owner of the task must call.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		this.messageLabel.setText(message);
		panel.add(this.messageLabel, BorderLayout.NORTH);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		panel.add(progressBar, BorderLayout.CENTER);
		if (cancelable != null) {
			final JButton cancelButton = new JButton(cancelable.getCancelText());
			cancelButton.getAccessibleContext().setAccessibleDescription(cancelable.getAccesibleCancelText());
			// The button only calls cancel(). Closing the dialog is still up to whoever disposes
			// it.
			cancelButton.addActionListener(e -> cancelable.cancel());
			final JPanel buttonPanel = new JPanel();
			buttonPanel.add(cancelButton);
			panel.add(buttonPanel, BorderLayout.SOUTH);
		}
		add(panel);
		// A fixed width of 400 keeps short messages from giving a narrow box. Height 0 leaves the
		// height to pack().
		setMinimumSize(new Dimension(400, 0));
		pack();
		setLocationRelativeTo(parent);
	}

	/** Cambia el mensaje de espera. Puede llamarse desde cualquier hilo.
	 * @param message Nuevo mensaje. */
	void setMessage(final String message) {
		// The label is changed on the event thread. pack() runs after it so the window resizes to
		// fit the new text.
		SwingUtilities.invokeLater(() -> {
			this.messageLabel.setText(message);
			pack();
		});
	}

	@Override
	public void setVisible(final boolean visible) {
		// Once disposed, the dialog refuses to be shown again. If the task ends before the dialog
		// is shown, a modal show would otherwise block for good. Hiding is always passed through.
		if (!visible || !this.closed) {
			super.setVisible(visible);
		}
	}

	@Override
	public void dispose() {
		// The flag is set before the real dispose, so a concurrent setVisible(true) sees it.
		this.closed = true;
		super.dispose();
	}
}
