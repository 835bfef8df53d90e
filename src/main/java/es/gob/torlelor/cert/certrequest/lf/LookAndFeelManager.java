package es.gob.torlelor.cert.certrequest.lf;

import java.util.logging.Logger;

import javax.swing.UIManager;

/** Gestor del aspecto gr&aacute;fico de la aplicaci&oacute;n. */
public final class LookAndFeelManager {

	private static final Logger LOGGER = Logger.getLogger(LookAndFeelManager.class.getName());

	private LookAndFeelManager() {
		// No instanciable
	}

	/** Establece el aspecto gr&aacute;fico del sistema operativo. Si no es posible, se mantiene el
	 * aspecto por defecto de Java. */
	public static void applyLookAndFeel() {
		try {
			// Any failure is only logged. The caller carries on with the look and feel already in
			// place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha podido establecer el aspecto del sistema: " + e); //$NON-NLS-1$
		}
	}
}
