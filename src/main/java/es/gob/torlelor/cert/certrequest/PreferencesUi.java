package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.configurator.CertRequestConfiguratorSilent;

import java.awt.Image;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/** Ventanas de informaci&oacute;n y configuraci&oacute;n de la aplicaci&oacute;n. */
final class PreferencesUi {

	private static final Logger LOGGER = Logger.getLogger(PreferencesUi.class.getName());

	/** Icono de la aplicaci&oacute;n. */
	private final Image icon;

	/** Crea las ventanas de la aplicaci&oacute;n.
	 * @param icon Icono de la aplicaci&oacute;n. */
	PreferencesUi(final Image icon) {
		this.icon = icon;
	}

	/** Configura la aplicaci&oacute;n para el usuario en macOS, como lo hace la instalaci&oacute;n
	 * silenciosa, y avisa al usuario si no ha sido posible. */
	void installMac() {
		try {
			// Any failure, checked or not, is caught so that the user gets a dialog instead of a
			// crash.
			CertRequestConfiguratorSilent.install();
		}
		catch (final Exception e) {
			LOGGER.severe("No se ha podido configurar la aplicacion en macOS: " + e); //$NON-NLS-1$
			// With no icon the dialog shows the default one.
			AOUIFactory.showMessageDialog(
				null,
				CertRequestMessages.getString("PreferencesUi.2"), //$NON-NLS-1$
				CertRequestMessages.getString("PreferencesUi.3"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE,
				this.icon != null ? new ImageIcon(this.icon) : null
			);
		}
	}

	/** Muestra la ventana &quot;Acerca de&quot; con el nombre, la versi&oacute;n y la fecha de
	 * compilaci&oacute;n de la aplicaci&oacute;n.
	 * @param icon Icono de la aplicaci&oacute;n. */
	static void showAbout(final Image icon) {
		String date;
		try {
			// If the jar path or its date can't be read, the dialog still opens with an empty
			// date.
			date = Util.getFileDateStr(Util.getJarPath());
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha podido obtener la fecha de la aplicacion: " + e); //$NON-NLS-1$
			date = ""; //$NON-NLS-1$
		}
		// Static, so it uses the icon passed in rather than an instance field.
		AOUIFactory.showMessageDialog(
			null,
			CertRequestMessages.getString("PreferencesUi.0", Updater.getCurrentVersionText(), date), //$NON-NLS-1$
			CertRequestMessages.getString("PreferencesUi.1"), //$NON-NLS-1$
			JOptionPane.INFORMATION_MESSAGE,
			icon != null ? new ImageIcon(icon) : null
		);
	}
}
