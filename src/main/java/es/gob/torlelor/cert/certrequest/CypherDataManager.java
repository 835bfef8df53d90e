package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Cifrado DES de los datos intercambiados con el servidor intermedio. Un texto cifrado es el
 * n&uacute;mero de octetos de relleno, un punto y el Base64 URL-safe del cifrado DES/ECB de los datos
 * rellenos con ceros hasta un m&uacute;ltiplo de 8. */
final class CypherDataManager {

	/**
	 * NoPadding means the cipher adds no padding. Callers pad to 8 bytes by hand and record the
	 * count.
	 */
	private static final String CIPHER_ALGORITHM = "DES/ECB/NoPadding"; //$NON-NLS-1$

	private static final int BLOCK_SIZE = 8;

	private static final char PADDING_SEPARATOR = '.';

	private CypherDataManager() {
		// No instanciable
	}

	/** Cifra unos datos.
	 * @param data Datos en claro.
	 * @param key Clave DES de 8 octetos.
	 * @return Texto cifrado.
	 * @throws GeneralSecurityException Si falla el cifrado. */
	static String cipherData(final byte[] data, final byte[] key) throws GeneralSecurityException {
		// Zeros needed to reach a multiple of 8. For 13 bytes, (8 - 5) % 8 = 3. For 16 bytes, (8 -
		// 0) % 8 = 0, not 8.
		final int padding = (BLOCK_SIZE - data.length % BLOCK_SIZE) % BLOCK_SIZE;
		final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES")); //$NON-NLS-1$
		// Result looks like "3.<base64>". The leading count lets decipherData strip exactly the
		// added zeros.
		return Integer.toString(padding) + PADDING_SEPARATOR
				+ Base64.encode(cipher.doFinal(Arrays.copyOf(data, data.length + padding)), true);
	}

	/** Descifra unos datos.
	 * @param data Texto cifrado.
	 * @param key Clave DES de 8 octetos.
	 * @return Datos en claro.
	 * @throws IOException Si el texto cifrado no tiene el formato esperado.
	 * @throws GeneralSecurityException Si falla el descifrado. */
	static byte[] decipherData(final byte[] data, final byte[] key) throws IOException, GeneralSecurityException {
		// Surrounding whitespace, such as a trailing newline from the server, is dropped before
		// parsing.
		final String text = new String(data, StandardCharsets.US_ASCII).trim();
		final int sep = text.indexOf(PADDING_SEPARATOR);
		final int padding;
		try {
			// With no separator, sep is -1 and the prefix is empty. That parse fails and becomes
			// an IOException.
			padding = Integer.parseInt(text.substring(0, Math.max(sep, 0)));
		}
		catch (final NumberFormatException e) {
			throw new IOException("Los datos cifrados no indican su relleno: " + e, e); //$NON-NLS-1$
		}
		final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES")); //$NON-NLS-1$
		final byte[] plain = cipher.doFinal(Base64.decode(text.substring(sep + 1), true));
		// The count is checked only after decrypting. Anything outside 0 to 7, or longer than the
		// plaintext, is rejected.
		if (padding < 0 || padding >= BLOCK_SIZE || padding > plain.length) {
			throw new IOException("Relleno no valido en los datos cifrados: " + padding); //$NON-NLS-1$
		}
		// Removes only the recorded zeros. Zero bytes that belonged to the original data stay.
		return Arrays.copyOf(plain, plain.length - padding);
	}
}
