package es.gob.torlelor.cert.certrequest;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.util.concurrent.ExecutionException;

import javax.security.auth.callback.PasswordCallback;

/** Acceso a la tarjeta inteligente insertada mediante el PKCS#11 de su fabricante. */
final class Pkcs11Util {

	/** Utilidades PKCS#11 de la &uacute;ltima tarjeta compatible detectada. */
	private static Pkcs11UtilGen cardUtil = null;

	private Pkcs11Util() {
		// No instanciable
	}

	/** Selecciona el PKCS#11 adecuado a la tarjeta con el ATR indicado.
	 * @param atr ATR de la tarjeta.
	 * @throws IllegalArgumentException Si la tarjeta no es compatible. */
	static void init(final byte[] atr) {
		// Ceres is tried first, so an ATR accepted by both checks uses the Ceres utilities.
		if (Pkcs11UtilCeres.isCeres(atr)) {
			cardUtil = new Pkcs11UtilCeres();
		}
		else if (Pkcs11UtilOberthur.isOberthur(atr)) {
			cardUtil = new Pkcs11UtilOberthur();
		}
		else {
			// A failed init leaves the previously chosen card utilities in place.
			throw new IllegalArgumentException("Tarjeta no compatible"); //$NON-NLS-1$
		}
		// Logged only after a supported card has been chosen.
		Pkcs11UtilGen.LOGGER.info("Se usara el PKCS#11 de la tarjeta: " + cardUtil.getCardName()); //$NON-NLS-1$
	}

	/**
	 * Every card operation needs a successful init() first. Without one it throws
	 * IllegalStateException.
	 */
	private static Pkcs11UtilGen getCardUtil() {
		if (cardUtil == null) {
			throw new IllegalStateException("No se ha detectado ninguna tarjeta compatible"); //$NON-NLS-1$
		}
		return cardUtil;
	}

	/** Genera un par de claves en la tarjeta y su SPKAC.
	 * @param keySize Tama&ntilde;o de la clave.
	 * @param parent Componente padre.
	 * @param pwc <i>PasswordCallback</i> para la solicitud del PIN.
	 * @param ckaId CKA_ID del nuevo par de claves.
	 * @return SPKAC y par de claves generado.
	 * @throws ExecutionException Si falla la generaci&oacute;n.
	 * @throws InterruptedException Si se interrumpe la generaci&oacute;n.
	 * @throws KeyStoreException Si no se puede acceder al almac&eacute;n de la tarjeta.
	 * @throws IOException Si no se puede cargar el PKCS#11. */
	static Pkcs11UtilGen.CsrAndKeyPair createKeyPairOnCard(final int keySize, final Frame parent,
			                                               final PasswordCallback pwc, final Integer ckaId)
			throws ExecutionException, InterruptedException, KeyStoreException, IOException {
		// Uses whichever card was detected by the most recent successful init().
		return getCardUtil().createKeyPairOnCard(keySize, parent, pwc, ckaId);
	}

	/** Carga el almac&eacute;n de la tarjeta.
	 * @param pwc <i>PasswordCallback</i> para la solicitud del PIN.
	 * @param parent Componente padre.
	 * @param ckaIdHex CKA_ID en hexadecimal de las claves con las que se trabaja.
	 * @return Almac&eacute;n de claves de la tarjeta.
	 * @throws KeyStoreException Si no se puede cargar el almac&eacute;n.
	 * @throws IOException Si no se puede cargar el PKCS#11. */
	static KeyStore loadPkcs11(final PasswordCallback pwc, final Component parent, final String ckaIdHex)
			throws KeyStoreException, IOException {
		return getCardUtil().loadPkcs11(pwc, parent, ckaIdHex);
	}

	/** Calcula la huella con la que se guarda el CKA_ID de una clave p&uacute;blica.
	 * @param pubKey Clave p&uacute;blica.
	 * @return Huella de la clave. */
	static String getPublicKeyHash(final PublicKey pubKey) {
		// Does not depend on the detected card, so it works even before init().
		return Pkcs11UtilGen.getPublicKeyHash(pubKey);
	}
}
