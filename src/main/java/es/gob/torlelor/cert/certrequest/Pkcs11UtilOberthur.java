package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;
import es.gob.jmulticard.card.Atr;

import java.io.File;
import java.io.IOException;

/**
 * Implementa las tareas de instalacion, acceso y generacion de claves en las
 * tarjetas OBERTHUR.
 */
final class Pkcs11UtilOberthur extends Pkcs11UtilGen {

	/**
	 * M&aacute;scara ATR para las tarjetas de tipo IDEMIA COSMO V 8.1 R2.
	 */
	private static final byte[] ATR_MASK_OBERTHUR_IDEMIA_COSMO_V_8_1_R2 = {
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF
	};

	/**
	 * ATR de las tarjetas de tipo IDEMIA COSMO V 8.1 R2.
	 */
	private static final Atr ATR_OBERTHUR_COSMO_V_8_1_R2 = new Atr(
		// 3b:dd:96:00:81:31:fe:45:80:f9:a0:00:00:00:77:01:08:00:07:90:00:70
		new byte[] {
			(byte) 0x3b, (byte) 0xdd,
			(byte) 0x96, (byte) 0x00,
			(byte) 0x81, (byte) 0x31,
			(byte) 0xfe, (byte) 0x45,
			(byte) 0x80, (byte) 0xf9,
			(byte) 0xa0, (byte) 0x00,
			(byte) 0x00, (byte) 0x00,
			(byte) 0x77, (byte) 0x01,
			(byte) 0x08, (byte) 0x00,
			(byte) 0x07, (byte) 0x90,
			(byte) 0x00, (byte) 0x70
		},
		ATR_MASK_OBERTHUR_IDEMIA_COSMO_V_8_1_R2
	);

	/**
	 * M&aacute;scara ATR para las tarjetas de tipo 'ID ONE Cosmo v7.0-n It's a Java Card 2.2.2'.
	 */
	private static final byte[] ATR_MASK_OBERTHUR_ID_ONE_COSMO_V_7_N = {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
		};

	/**
	 * ATR de las tarjetas de tipo 'ID ONE Cosmo v7.0-n It's a Java Card 2.2.2'.
	 */
	private static final Atr ATR_OBERTHUR_ID_ONE_COSMO_V_7_N = new Atr(
		// 3B:FF:18:00:00:81:31:FE:45:00:6B:11:05:07:00:01:21:43:4E:53:10:31:80:4A
		new byte[] {
			(byte) 0x3B, (byte) 0xFF,
			(byte) 0x18, (byte) 0x00,
			(byte) 0x00, (byte) 0x81,
			(byte) 0x31, (byte) 0xFE,
			(byte) 0x45, (byte) 0x00,
			(byte) 0x6B, (byte) 0x11,
			(byte) 0x05, (byte) 0x07,
			(byte) 0x00, (byte) 0x01,
			(byte) 0x21, (byte) 0x43,
			(byte) 0x4E, (byte) 0x53,
			(byte) 0x10, (byte) 0x31,
			(byte) 0x80, (byte) 0x4A
		},
		ATR_MASK_OBERTHUR_ID_ONE_COSMO_V_7_N
	);

	/**
	 * The library file name is shared by every candidate location below.
	 */
	private static final String P11_DLL = "OcsCryptoki.dll"; //$NON-NLS-1$

	/**
	 * The paths are scanned in order and the last one that exists wins, so later entries take
	 * priority. For 64-bit Java, System32 therefore beats the IDEMIA folders.
	 */
	private static final File[] P11_WIN64_PATHS = {
			new File("C:\\Program Files\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Archivos de Programa\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Windows\\System32\\" + P11_DLL), //$NON-NLS-1$
	};

	/**
	 * For 32-bit Java, the last existing entry wins, which puts System32 ahead of SysWOW64 and the
	 * install folders.
	 */
	private static final File[] P11_WIN32_PATHS = {
			new File("C:\\Program Files (x86)\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Archivos de Programa (x86)\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Program Files\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Archivos de Programa\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Windows\\SysWOW64\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Windows\\System32\\" + P11_DLL), //$NON-NLS-1$
	};

	/**
	 * Modelo de tarjeta encontrada.
	 */
	private static String cardModel = null;

	@Override
	protected String getPkcs11LibPath() throws IOException {

		File defaultDllPath = null;

		switch (Platform.getOS()) {
			case WINDOWS:
				// Java de 64 bits
				if ("64".equals(Platform.getJavaArch())) { //$NON-NLS-1$
					// Buscamos en cada ruta del array la existencia del controlador y en caso de
					// hallarla, nos quedamos con la ultima encontrada, que sera la que nos permitira
					// cargar la libreria PKCS#11 de Oberthur
					for (final File p11Dll : P11_WIN64_PATHS) {
						if (p11Dll.isFile()) {
							defaultDllPath = p11Dll;
							if (CertRequest.DEBUG) {
								LOGGER.info("PKCS11 encontrado en " + defaultDllPath.getAbsolutePath()); //$NON-NLS-1$
							}
						}
					}
					if (defaultDllPath == null || !defaultDllPath.isFile()) {
						throw new IOException("PKCS#11 (Windows 64 bits) no encontrado"); //$NON-NLS-1$
					}
				}
				// Java de 32 bits
				else {
					// Buscamos en cada ruta del array la existencia del controlador y en caso de
					// hallarla, nos quedamos con la ultima encontrada, que sera la que nos permitira
					// cargar la libreria PKCS#11 de Oberthur
					for (final File p11Dll : P11_WIN32_PATHS) {
						if (p11Dll.isFile()) {
							defaultDllPath = p11Dll;
							if (CertRequest.DEBUG) {
								LOGGER.info("PKCS11 encontrado en " + defaultDllPath.getAbsolutePath()); //$NON-NLS-1$
							}
						}
					}
					// Here the 32-bit failure throws a plain IOException only in debug mode.
					// Otherwise it falls through to DriverNotFoundException below.
					if ((defaultDllPath == null || !defaultDllPath.isFile()) && CertRequest.DEBUG) {
						throw new IOException("PKCS#11 (Windows 32 bits) no encontrado"); //$NON-NLS-1$
					}
				}

				if (defaultDllPath == null || !defaultDllPath.isFile()) {
					throw new DriverNotFoundException("No se ha encontrado el controlador PKCS#11 de Oberthur en su localizacion por defecto: " + (defaultDllPath == null ? "nulo" : defaultDllPath.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return defaultDllPath.getAbsolutePath();

			// Only Windows is handled, and every other OS throws.
			default:
				throw new UnsupportedOperationException("Sistema operativo no soportado: " + Platform.getOS()); //$NON-NLS-1$
		}
	}

	/**
	 * Determina si un ATR se corresponde con el de las tarjetas Oberthur.
	 * @param atrBytes Octetos de un ATR de tarjeta.
	 * @return {@code true} si es de tarjeta Oberthur, {@code false} en caso contrario.
	 */
	static boolean isOberthur(final byte[] atrBytes) {

		if (atrBytes == null) {
			return false;
		}

		// The mask is applied to the candidate before comparing it with the reference ATR. With an
		// all-0xFF mask, only an exact 22-byte match passes.
		final Atr atr = new Atr(atrBytes, ATR_MASK_OBERTHUR_IDEMIA_COSMO_V_8_1_R2);
		if (ATR_OBERTHUR_COSMO_V_8_1_R2.equals(atr)) {
			// cardModel is a static field, so the last card detected sets the name for every
			// instance.
			cardModel = "IDEMIA Cosmo v8.1 R2"; //$NON-NLS-1$
			LOGGER.info("Detectada tarjeta Oberthur " + cardModel); //$NON-NLS-1$
			return true;
		}

		final Atr atrCosmo7 = new Atr(atrBytes, ATR_MASK_OBERTHUR_ID_ONE_COSMO_V_7_N);
		if (ATR_OBERTHUR_ID_ONE_COSMO_V_7_N.equals(atrCosmo7)) {
			cardModel = "ID-One Cosmo v7.0-n it's a java card 2.2.2"; //$NON-NLS-1$
			LOGGER.info("Detectada tarjeta Oberthur " + cardModel); //$NON-NLS-1$
			return true;
		}

		return false;
	}

	@Override
	String getCardName() {
		// The model suffix is added only after isOberthur has matched.
		return "Tarjeta inteligente Oberthur" + (cardModel != null ? " " + cardModel : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
