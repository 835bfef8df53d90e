package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;

import javax.security.auth.callback.PasswordCallback;

/** <i>PasswordCallback</i> que solicita la contrase&ntilde;a al usuario una sola vez y despu&eacute;s
 * devuelve la recordada. */
final class UICachePasswordCallback extends PasswordCallback {

	private static final long serialVersionUID = -2511696590746468782L;

	private final transient Object parent;
	private final String allowedChars;
	private final boolean beep;
	private final transient Object icon;

	/** Crea el <i>PasswordCallback</i>.
	 * @param prompt Texto del di&aacute;logo de solicitud de contrase&ntilde;a.
	 * @param parent Componente padre del di&aacute;logo.
	 * @param allowedChars Caracteres permitidos en la contrase&ntilde;a, o {@code null} para todos.
	 * @param beep Si se avisa con un sonido al escribir un car&aacute;cter no permitido.
	 * @param icon Icono del di&aacute;logo. */
	UICachePasswordCallback(final String prompt, final Object parent, final String allowedChars,
			                final boolean beep, final Object icon) {
		// The password is not echoed.
		super(prompt, false);
		this.parent = parent;
		this.allowedChars = allowedChars;
		this.beep = beep;
		this.icon = icon;
	}

	/** Devuelve la contrase&ntilde;a recordada o, si no hay ninguna, la solicita al usuario.
	 * @return Contrase&ntilde;a.
	 * @throws es.gob.afirma.core.AOCancelledOperationException Si el usuario cancela el di&aacute;logo. */
	@Override
	public char[] getPassword() {
		// The user is asked only while no password is stored. Once set, it is returned without a
		// dialog.
		if (super.getPassword() == null) {
			// If the dialog returns null, nothing is stored and the next call asks again.
			setPassword(AOUIFactory.getPassword(getPrompt(), this.parent, this.allowedChars, this.beep, this.icon));
		}
		return super.getPassword();
	}
}
