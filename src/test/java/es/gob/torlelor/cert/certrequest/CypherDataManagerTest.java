/*
 * Pins the text format used with the intermediate server. cipherData output is a padding-count
 * digit and one separator character, followed by Base64 of the DES/ECB/NoPadding ciphertext of the
 * zero-padded data. decipherData must reverse this, ignore a trailing CRLF and refuse text that
 * does not start with a count.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.gob.afirma.core.misc.Base64;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Cifrado DES de los datos intercambiados con el servidor intermedio. */
public class CypherDataManagerTest {

	private static final byte[] KEY = "12345678".getBytes(); //$NON-NLS-1$

	@Test
	public void cipheredTextIsPaddingDotAndUrlSafeBase64OfZeroPaddedDes() throws Exception {
		final byte[] data = "<params/>".getBytes(); //$NON-NLS-1$
		final String text = CypherDataManager.cipherData(data, KEY);

		final Cipher des = Cipher.getInstance("DES/ECB/NoPadding"); //$NON-NLS-1$
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES")); //$NON-NLS-1$
		// The 9 bytes of <params/> pad up to 16, so 7 zero bytes are added and the text starts
		// with the digit 7.
		assertEquals('7', text.charAt(0));
		// substring(2) skips the digit and its separator; the deciphered block must be the data
		// followed by the 7 zero bytes.
		assertArrayEquals(Arrays.copyOf(data, 16), des.doFinal(Base64.decode(text.substring(2), true)));

		assertArrayEquals(data, CypherDataManager.decipherData(text.getBytes(), KEY));
		// Exactly eight bytes fill one DES block, and the CRLF appended after ciphering must not
		// disturb deciphering.
		final byte[] block = "ochobyte".getBytes(); //$NON-NLS-1$
		assertArrayEquals(block, CypherDataManager.decipherData((CypherDataManager.cipherData(block, KEY) + "\r\n").getBytes(), KEY)); //$NON-NLS-1$
	}

	@Test(expected = IOException.class)
	public void textWithoutPaddingCountIsRefused() throws Exception {
		// An error reply starting with ERR- has no leading count digit and must be refused with
		// IOException.
		CypherDataManager.decipherData("ERR-06:=sin datos".getBytes(), KEY); //$NON-NLS-1$
	}
}
