package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.core.misc.Platform;
import es.gob.jmulticard.card.Atr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/** Clase de utilidades para el uso de dispositivos PKCS#11 de tarjetas
 * FNMT-CERES. */
final class Pkcs11UtilCeres extends Pkcs11UtilGen {

	/**
	 * Patr&oacute;n identificador de las tarjetas FNMT-CERES 4.30.
	 */
	private final static byte[] ATR_MASK_TC = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
	};
	/**
	 * Where this pattern's mask has a zero, the byte is ignored, so those positions may hold any
	 * value on the card.
	 */
	private final static Atr ATR_TC = new Atr(
			new byte[] {
					0x3B,  0x7F,                                        0x00,  0x00,  0x00,  0x00,  0x6A,  0x46,
					0x4E,  0x4D,                                        0x54,  0x00,  0x00,  0x00,  0x00,  0x00,  0x00,
					0x03,                                               (byte)0x90,  0x00
			},
			ATR_MASK_TC
	);

	/**
	 * Patr&oacute;n identificador de las tarjetas FNMT-CERES ST.
	 */
	private final static byte[] ATR_MASK_ST = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
	};
	private final static Atr ATR_ST = new Atr(
			new byte[] {
					0x3B,  0x7F,                                        0x00,  0x00,  0x00,  0x00,  0x6A,  0x43,
					0x45,  0x52,  0x45,  0x53,  0x02,  0x2C,  0x34,     0x00,  0x00,  0x03,  (byte)0x90,  0x00
			},
			ATR_MASK_ST
	);

	/**
	 * Patr&oacute;n identificador de las tarjetas SLE de FNMT-CERES FN20.
	 */
	private final static byte[] ATR_MASK_SLE_FN20 = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
	};
	/**
	 * This mask is all 0xFF, so every byte must match exactly.
	 */
	private final static Atr ATR_SLE_FN20 = new Atr(
			new byte[] {
					0x3B,  (byte)0xEF,  0x00,  0x00,  0x40,  0x14,     (byte)0x80,  0x25,  0x43,  0x45,  0x52,
					0x45,  0x53,  0x57,  0x05,  0x60,  0x01,  0x02,  0x03,  (byte)0x90,  0x00
			},
			ATR_MASK_SLE_FN20
	);

	/**
	 * Patr&oacute;n identificador de las tarjetas SLE de FNMT-CERES FN19.
	 */
	private final static byte[] ATR_MASK_SLE_FN19 = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
	};
	/**
	 * This pattern differs from the FN20 one only in four bytes near the end, and since both masks
	 * are all 0xFF, the two can never match the same ATR.
	 */
	private final static Atr ATR_SLE_FN19 = new Atr(
			new byte[] {
					0x3B,  (byte)0xEF,  0x00,  0x00,  0x40,  0x14,     (byte)0x80,  0x25,  0x43,  0x45,  0x52,
					0x45,  0x53,  0x57,  0x01,  0x16,  0x01,  0x01,  0x03,  (byte)0x90,  0x00
			},
			ATR_MASK_SLE_FN19
	);


	/** Separador de directorios para las rutas en los recursos del JAR. */
	private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

	/** Nombres de PKCS#11. Las claves son &quot;SISTEMA_OPERATIVO/ARQUITECTURA/&quot;. */
	private static final Map<String, String> P11_LIB_NAMES = new HashMap<>(5);
	static {
		// The keys here must stay identical to the ones in the dependency map, because the code
		// looks up both maps with the same string.
		P11_LIB_NAMES.put(PATH_SEPARATOR + "WINDOWS" + PATH_SEPARATOR + "64" + PATH_SEPARATOR, "FNMT_P11_x64.dll"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + "WINDOWS" + PATH_SEPARATOR + "32" + PATH_SEPARATOR, "FNMT_P11.dll");     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + "MACOSX"  + PATH_SEPARATOR + "64" + PATH_SEPARATOR, "libpkcs11-fnmtdnie.so");         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + "LINUX"   + PATH_SEPARATOR + "64" + PATH_SEPARATOR, "libpkcs11-fnmtdnie.so");         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + "LINUX"   + PATH_SEPARATOR + "32" + PATH_SEPARATOR, "libpkcs11-fnmtdnie.so");         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Nombres de las dependencias del PKCS#11. Las claves son &quot;SISTEMA_OPERATIVO/ARQUITECTURA/&quot;. */
	private static final Map<String, String[]> P11_LIB_DEPENDENCIES = new HashMap<>(5);
	static {
		// Relativos al directorio de recursos (/pkcs11/SO/ARQ/):
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + "WINDOWS" + PATH_SEPARATOR + "64" + PATH_SEPARATOR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new String[] {}
		);
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + "WINDOWS" + PATH_SEPARATOR + "32" + PATH_SEPARATOR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new String[] {}
		);
		// These dependencies are copied next to the main library under the same names, because
		// they are listed relative to the resource directory of each platform.
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + "MACOSX" + PATH_SEPARATOR + "64" + PATH_SEPARATOR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new String[] {
				"libpkcs11-fnmtdnie-asn1.0.dylib", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1.dylib", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.0.dylib", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.dylib", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.0.dylib", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.dylib" //$NON-NLS-1$
			}
		);
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + "LINUX" + PATH_SEPARATOR + "64" + PATH_SEPARATOR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new String[] {
				"libpkcs11-fnmtdnie-asn1.so", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1.so.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1.so.0.0.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.so", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.so.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.so.0.0.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.so", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.so.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.so.0.0.0" //$NON-NLS-1$
			}
		);
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + "LINUX" + PATH_SEPARATOR + "32" + PATH_SEPARATOR, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new String[] {
				"libpkcs11-fnmtdnie-asn1.so", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1.so.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1.so.0.0.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.so", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.so.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-asn1skeletons.so.0.0.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.so", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.so.0", //$NON-NLS-1$
				"libpkcs11-fnmtdnie-cryptopp.so.0.0.0" //$NON-NLS-1$
			}
		);
	}

	/** Copia las dependencias de la biblioteca PKCS#11 a un directorio, sin sobreescribir.
	 * @param dependencies Listado de dependencias a instalar.
	 * @param resourcePrefix Prefijo donde deben buscarse las dependencias.
	 * @param targetDir Directorio destino de las dependencias.
	 */
	private static void copyDependencies(final String[] dependencies, final String resourcePrefix, final String targetDir) {
		// The same permission set is reused for every dependency file.
		final Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x"); //$NON-NLS-1$
		for (final String dep : dependencies) {
			final File depFile = new File(
				targetDir,
				dep
			);
			// Existing files are never overwritten, so a file already in the target directory is
			// kept even if its content differs from the bundled resource.
			if (!depFile.exists()) {
				try (InputStream is = Pkcs11UtilCeres.class.getResourceAsStream(resourcePrefix + dep);) {
					final byte[] data = AOUtil.getDataFromInputStream(is);
					// An unreadable dependency is only logged and skipped, so no empty file is
					// written and the other dependencies are still processed.
					if (data == null || data.length < 1) {
						LOGGER.severe("No se ha podido leer la dependencia '" + dep + "' de la biblioteca PKCS#11"); //$NON-NLS-1$ //$NON-NLS-2$
						continue;
					}
					try (
						final OutputStream fos = new FileOutputStream(depFile);
					) {
						fos.write(data);
						fos.flush();
					}
					// Permissions are set to read and execute for everyone and write for the owner
					// only. On a file system without POSIX attributes this call fails, and the
					// failure is caught below as an IOException only if it is one.
					Files.setPosixFilePermissions(Paths.get(depFile.toURI()), permissions);
				}
				catch (final IOException e) {
					LOGGER.log(
							Level.SEVERE,
							"No se ha podido copiar la dependencia '" + dep + "' de la biblioteca PKCS#11: " + e, e //$NON-NLS-1$ //$NON-NLS-2$
					);
				}
			}
		}
	}

	@Override
	protected String getPkcs11LibPath() throws IOException {
		// The key has the form "/OS/ARCH/", for example "/LINUX/64/". It must match the keys of
		// both maps exactly, and it is reused to build the resource path and the install
		// directory.
		final String p11LibSubRelPath = PATH_SEPARATOR + Platform.getOS().toString() + PATH_SEPARATOR + Platform.getJavaArch() + PATH_SEPARATOR;

		// Obtenemos el nombre de la biblioteca
		final String p11LibName = P11_LIB_NAMES.get(p11LibSubRelPath);
		// Any OS and architecture pair without an entry, such as macOS on 32 bits, is rejected
		// here before anything is written.
		if (p11LibName == null) {
			throw new IllegalStateException("Sistema operativo no soportado: " + Platform.getOS() + " (" + Platform.getJavaArch() + " bits)" ) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Comprobamos si esta ya el fichero para no tener que sobreescribir
		final File p11LibFile = new File(
			CertRequest.APPLICATION_HOME + p11LibSubRelPath + p11LibName
		);
		// Extraction runs only when the main library file is missing; if it already exists, the
		// dependencies are not checked or recopied, so a partial earlier install is not repaired
		// here.
		if (!p11LibFile.exists()) {

			// The parent directory is created only when it is missing; if creation fails, the
			// method stops so no write is attempted into a nonexistent path.
			if (!p11LibFile.getParentFile().isDirectory() && !p11LibFile.getParentFile().mkdirs()) {
				throw new IOException("No se ha podido crear el directorio de destino para el PKCS#11: " + p11LibFile.getParentFile().getAbsolutePath()); //$NON-NLS-1$
			}

			// Leemos el PKCS#11 de los recursos
			final byte[] pkcs11Data;
			try (InputStream is = Pkcs11UtilCeres.class.getResourceAsStream(PATH_SEPARATOR + "pkcs11" + p11LibSubRelPath + p11LibName);) { //$NON-NLS-1$
				pkcs11Data = AOUtil.getDataFromInputStream(is);
			}
			// A library shorter than 10 bytes is treated as unreadable, so an empty or truncated
			// resource aborts before anything is written to disk.
			if (pkcs11Data == null || pkcs11Data.length < 10) {
				throw new IOException("No se ha podido leer el PKCS#11 interno: " + PATH_SEPARATOR + "pkcs11" + p11LibSubRelPath + p11LibName); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Copiamos la biblioteca al directorio de destino
			try (
				final OutputStream fos = new FileOutputStream(p11LibFile);
			) {
				fos.write(pkcs11Data);
				fos.flush();
			}

			// Despues comprobamos si tenemos las dependencias del PKCS#11 y las instalamos
			final String[] deps = P11_LIB_DEPENDENCIES.get(p11LibSubRelPath);
			// Dependencies are copied only after the main library is written. The directory passed
			// is the one just created for the library, so they land next to it. For Windows the
			// list is empty and nothing is copied.
			copyDependencies(deps, PATH_SEPARATOR + "pkcs11" + p11LibSubRelPath, CertRequest.APPLICATION_HOME + p11LibSubRelPath); //$NON-NLS-1$
		}
		// The absolute path is returned whether the library was just extracted or was already
		// present.
		return p11LibFile.getAbsolutePath();
	}

	/** Indica si un ATR corresponde a una tarjeta FNMT-CERES.
	 * @param atr ATR a comprobar.
	 * @return Devuelve <code>true</code> si el ATR corresponde a una tarjeta CERES,
	 *         <code>false</code> en caso contrario.*/
	static boolean isCeres(final byte[] atr) {
        // A null ATR is never a CERES card; any other array is checked against each pattern in
        // turn.
        if (atr == null) {
			return false;
		}
        // Each candidate is rebuilt with the same mask as its reference, so the comparison ignores
        // the bytes that the mask sets to zero.
        final Atr atrTC = new Atr(atr, ATR_MASK_TC);
        // The first pattern that matches wins and is logged; the order only affects which message
        // is written.
        if (ATR_TC.equals(atrTC)) {
	    	LOGGER.info("Detectada tarjeta CERES 4.30"); //$NON-NLS-1$
			return true;
	    }
		final Atr atrST = new Atr(atr, ATR_MASK_ST);
		if (ATR_ST.equals(atrST)) {
			LOGGER.info("Detectada tarjeta CERES ST"); //$NON-NLS-1$
			return true;
		}
		final Atr atrSLE20 = new Atr(atr, ATR_MASK_SLE_FN20);
		if (ATR_SLE_FN20.equals(atrSLE20)) {
			LOGGER.info("Detectada tarjeta CERES SLE FN20"); //$NON-NLS-1$
			return true;
		}
		final Atr atrSLE19 = new Atr(atr, ATR_MASK_SLE_FN19);
		if (ATR_SLE_FN19.equals(atrSLE19)) {
			LOGGER.info("Detectada tarjeta CERES SLE FN19"); //$NON-NLS-1$
			return true;
		}

		return false;
	}

	@Override
	String getCardName() {
		return "Tarjeta inteligente FNMT-CERES"; //$NON-NLS-1$
	}
}
