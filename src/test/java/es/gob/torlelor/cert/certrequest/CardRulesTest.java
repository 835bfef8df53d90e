/*
 * Checks card recognition and PKCS#11 configuration text without a reader or a card. ATR byte
 * arrays built from hex are matched against each card family's mask, and an ATR that no family
 * accepts must make Pkcs11Util.init throw IllegalArgumentException. An anonymous Pkcs11UtilGen
 * with a fixed name and library path is then asked for its configuration text, once with a CKA_ID
 * and once with null.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HexFormat;

import org.junit.Test;

/** M&aacute;scaras ATR de cada familia de tarjetas y texto de configuraci&oacute;n PKCS#11. */
public class CardRulesTest {

	/**
	 * Parses the hex text into bytes; HexFormat throws IllegalArgumentException on an odd length
	 * or a non-hex character, so a mistyped ATR fails the test rather than reaching the matchers.
	 */
	private static byte[] atr(final String hex) {
		return HexFormat.of().parseHex(hex);
	}

	@Test
	public void atrMasksRecogniseEachCardFamily() {
		// CERES 4.30: los octetos enmascarados pueden tener cualquier valor
		assertTrue(Pkcs11UtilCeres.isCeres(atr("3B7F990000006A464E4D54AABBCCDDEEFF039000"))); //$NON-NLS-1$
		assertTrue(Pkcs11UtilCeres.isCeres(atr("3B7F010000006A4345524553022C34FFFF039000"))); //$NON-NLS-1$
		assertTrue(Pkcs11UtilCeres.isCeres(atr("3BEF00004014802543455245535705600102039000"))); //$NON-NLS-1$
		assertTrue(Pkcs11UtilCeres.isCeres(atr("3BEF00004014802543455245535701160101039000"))); //$NON-NLS-1$
		// Same bytes as the ATR accepted two lines above except for the last nibble, so the mask
		// has to compare that final octet exactly.
		assertFalse(Pkcs11UtilCeres.isCeres(atr("3BEF00004014802543455245535705600102039001"))); //$NON-NLS-1$
		assertTrue(Pkcs11UtilOberthur.isOberthur(atr("3BDD96008131FE4580F9A00000007701080007900070"))); //$NON-NLS-1$
		assertTrue(Pkcs11UtilOberthur.isOberthur(atr("3BFF1800008131FE45006B110507000121434E531031804A"))); //$NON-NLS-1$
		assertFalse(Pkcs11UtilOberthur.isOberthur(atr("3BEF00004014802543455245535705600102039000"))); //$NON-NLS-1$
		// Only IllegalArgumentException counts as a pass: the AssertionError thrown inside the try
		// is not caught by this catch, and neither is any other exception.
		try {
			Pkcs11Util.init(atr("3B0102030405")); //$NON-NLS-1$
			throw new AssertionError("Unknown card accepted"); //$NON-NLS-1$
		}
		catch (final IllegalArgumentException e) {
			// Tarjeta incompatible
		}
	}

	@Test
	public void configurationNamesTheLibraryAndGivesNewKeysTheCkaId() throws Exception {
		final File lib = File.createTempFile("lib.card", ".so"); //$NON-NLS-1$ //$NON-NLS-2$
		lib.deleteOnExit();
		// Only the card name and library path are overridden, so every other line of the
		// configuration text comes from Pkcs11UtilGen itself.
		final Pkcs11UtilGen util = new Pkcs11UtilGen() {
			@Override
			String getCardName() {
				return "test"; //$NON-NLS-1$
			}

			@Override
			protected String getPkcs11LibPath() {
				return lib.getAbsolutePath();
			}
		};
		final String config = util.createPKCS11ConfigFile("313233"); //$NON-NLS-1$
		// The name line is the library file name with dots turned into underscores, e.g. a temp
		// file lib.card123.so gives name=lib_card123_so, and every line ends in CRLF.
		assertTrue(config, config.startsWith("library=" + lib.getAbsolutePath() + "\r\nname=" + lib.getName().replace('.', '_') + "\r\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(config, config.contains("attributes(generate,*,*) = { CKA_ID = 0h313233 }\r\n")); //$NON-NLS-1$
		assertTrue(config, config.contains("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_EXTRACTABLE = false }\r\n")); //$NON-NLS-1$
		// With a null id the generate attribute line is left out altogether, so no CKA_ID appears
		// anywhere in the text.
		assertFalse(util.createPKCS11ConfigFile(null).contains("CKA_ID")); //$NON-NLS-1$
	}
}
