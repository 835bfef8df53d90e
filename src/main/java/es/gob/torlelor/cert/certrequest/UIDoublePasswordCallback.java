package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;

/** <i>PasswordCallback</i> que solicita una contrase&ntilde;a nueva dos veces, para confirmarla. */
final class UIDoublePasswordCallback extends PasswordCallback {

	private static final long serialVersionUID = 5375546302427212232L;

	private final String confirmPrompt;
	private final String emptyPasswordText;
	private final transient Object parent;
	private final String allowedChars;
	private final boolean beep;
	private final transient Object icon;

	/** Crea el <i>PasswordCallback</i>.
	 * @param prompt Texto del campo de la contrase&ntilde;a.
	 * @param confirmPrompt Texto del campo de confirmaci&oacute;n de la contrase&ntilde;a.
	 * @param emptyPasswordText Aviso que se muestra cuando la contrase&ntilde;a est&aacute; vac&iacute;a.
	 * @param parent Componente padre del di&aacute;logo.
	 * @param allowedChars Caracteres permitidos en la contrase&ntilde;a, o {@code null} para todos.
	 * @param beep Si se avisa con un sonido al escribir un car&aacute;cter no permitido.
	 * @param icon Icono del di&aacute;logo. */
	UIDoublePasswordCallback(final String prompt, final String confirmPrompt, final String emptyPasswordText,
			                 final Object parent, final String allowedChars, final boolean beep, final Object icon) {
		super(prompt, false);
		this.confirmPrompt = confirmPrompt;
		this.emptyPasswordText = emptyPasswordText;
		this.parent = parent;
		this.allowedChars = allowedChars;
		this.beep = beep;
		this.icon = icon;
	}

	/** Solicita al usuario la contrase&ntilde;a y su confirmaci&oacute;n. Si est&aacute; vac&iacute;a,
	 * se avisa al usuario antes de devolverla.
	 * @return Contrase&ntilde;a introducida.
	 * @throws es.gob.afirma.core.AOCancelledOperationException Si el usuario cancela el di&aacute;logo. */
	@Override
	public char[] getPassword() {
		// Nothing is remembered, so each call asks the user again.
		final char[] pwd = AOUIFactory.getDoublePassword(
			getPrompt(), this.confirmPrompt, this.parent, this.allowedChars, this.beep, this.icon
		);
		// An empty or null password only triggers a warning. It is still returned to the caller.
		if (pwd == null || pwd.length < 1) {
			AOUIFactory.showErrorMessage(this.parent, this.emptyPasswordText, getPrompt(), JOptionPane.WARNING_MESSAGE);
		}
		return pwd;
	}
}
