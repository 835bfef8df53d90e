package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;

/** Factor&iacute;a de instaladores de claves seg&uacute;n el sistema operativo. */
final class KeyInstallerFactory {

	private KeyInstallerFactory() {
		// No instanciable
	}

	/** Obtiene el instalador de claves del sistema operativo actual.
	 * @return Instalador de claves.
	 * @throws UnsupportedOperationException Si el sistema operativo no est&aacute; soportado. */
	static KeyInstaller getKeyInstaller() {
		// Any platform other than Windows, macOS or Linux ends with an exception, not a default
		// installer.
		switch (Platform.getOS()) {
			case WINDOWS:
				return new KeyInstallerWindows();
			case MACOSX:
				return new KeyInstallerMac();
			case LINUX:
				return new KeyInstallerLinux();
			default:
				throw new UnsupportedOperationException("Sistema operativo no soportado: " + Platform.getOS()); //$NON-NLS-1$
		}
	}
}
