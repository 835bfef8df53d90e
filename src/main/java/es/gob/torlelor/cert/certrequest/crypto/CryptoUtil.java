package es.gob.torlelor.cert.certrequest.crypto;

import es.gob.afirma.core.misc.AOUtil;
import es.gob.torlelor.cert.certrequest.CertRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.Store;

/** <p>Clase de utilidad con operaciones criptogr&aacute;ficas.</p> */
public final class CryptoUtil {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private CryptoUtil() {
		// Constructor privado de clase de utilidad
	}

	private static final Logger LOGGER = Logger.getLogger(CryptoUtil.class.getName());

	/** Algoritmo usado con PKCS#8 en caso de que se cifre con una constrasena. */
	private static final String PKCS8_PBE_ALG = "PBEWithSHA1AndDESede";

	/**
	 * This count is stored with every PKCS#8 written by encodePkcs8. decodePkcs8 reads the count
	 * back from the encoded parameters, so changing it does not affect keys already written.
	 */
	private static final int PKCS8_PBE_HASH_COUNT = 10000;

	/**
	 * A fresh 8-byte salt is drawn on every encoding, so encoding the same key twice gives
	 * different bytes.
	 */
	private static final int PKCS8_PBE_SALT_SIZE = 8;

	/** Nombre de algoritmo RSA en Sun y BouncyCastle. */
	private static final String RSA = "RSA";

	/** Nombre del formato para X.509. */
	private static final String X509 = "X.509"; //$NON-NLS-1$

	/** Desafio por defecto para SPKAC. */
	private static final String SPKAC_DEFAULT_CHALLENGE = "16074851"; //$NON-NLS-1$

	/** Algoritmo de firma por defecto (<code>SHA256withRSA</code>). */
	private static final String DEFAULT_SIGN_ALGO = "1.2.840.113549.1.1.11"; //$NON-NLS-1$

	/**
	 * Created once when the class loads. If the platform has no X.509 factory, class
	 * initialisation fails and no method of this class can be used.
	 */
	private static final CertificateFactory CF;
	static {
		try {
			CF = CertificateFactory.getInstance(X509);
		}
		catch (final CertificateException e) {
			throw new IllegalStateException("Error obteniendo la factoria de certificados: " + e); //$NON-NLS-1$
		}
	}

	/** Tama&ntilde;o de lectura para el
	 * <code>InputStream</code> en GUNZIP. */
	private static final int GUNZIP_BUFFER_SIZE = 1024;

	/** Decodifica un DER de PKCS#8 y genera la clave privada equivalente.
	 * @param pkcs8 PKCS#8 cifrado en DER.
	 * @param pwd Contrasena usada para el cifrado.
	 * @return Clave usada para el cifrado.
	 * @throws IOException Cuando ocurre un problema en el <code>InputStream</code>
	 * de lectura del PKCS#8.
	 * @throws InvalidKeySpecException Cuando ocurre un problema decodificando el PKCS#8.
	 * @throws NoSuchAlgorithmException Cuando se requiere un algoritmo no soportado.
	 * @throws InvalidKeyException Cuando la clave recuperada no es compatible. */
	public static RSAPrivateKey decodePkcs8(final byte[] pkcs8,
				                            final char[] pwd) throws IOException,
															  		 InvalidKeySpecException,
															  		 NoSuchAlgorithmException,
															  		 InvalidKeyException {

		// A partir de la clave de usuario sacamos la clave para el PKCS#8
		if (pkcs8 == null) {
			throw new IllegalArgumentException("El PKCS#8 a decodificar no puede ser nulo"); //$NON-NLS-1$
		}
		// Both null and empty passwords are rejected before any provider lookup.
		if (pwd == null || pwd.length < 1) {
			throw new IllegalArgumentException("Es obligatorio proporcionar una contrasena de descifrado"); //$NON-NLS-1$
		}

		final KeySpec pbeKeySpec = new PBEKeySpec(pwd);
		// This must be the same PBE algorithm as in encodePkcs8. Salt and iteration count are not
		// needed here, because getKeySpec takes them from the parameters encoded in pkcs8.
		final SecretKeyFactory keyFact = SecretKeyFactory.getInstance(PKCS8_PBE_ALG);
		final SecretKey sk = keyFact.generateSecret(pbeKeySpec);

		final EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(pkcs8);
		final PKCS8EncodedKeySpec keySpec = epki.getKeySpec(sk);
		// The decrypted bytes are parsed only as an RSA key.
		return (RSAPrivateKey) KeyFactory.getInstance(RSA).generatePrivate(keySpec);
	}

	/** Decodifica un SignedData y genera el certificado que contiene.
	 * @param signedData SignedData a decodificar.
	 * @return Certificado que contiene el SignedData.
	 * @throws CertificateException Si el SignedData no es correcto. */
	public static X509Certificate[] decodeSignedData(final byte[] signedData) throws CertificateException {

		// In debug mode every call writes the raw input to a new temporary file. Write errors are
		// only logged, so decoding continues.
		if (CertRequest.DEBUG) {
			try {
				final File signedDataFile = File.createTempFile("SIGNEDTATA_", //$NON-NLS-1$
						                                        ".p7s"); //$NON-NLS-1$
				try (final OutputStream os = new FileOutputStream(signedDataFile)) {
					os.write(signedData);
					os.flush();
				}
				LOGGER.info("Guardado el SignedData para depuracion: " + signedDataFile.getAbsolutePath()); //$NON-NLS-1$
			}
			catch (final IOException e) {
				LOGGER.warning("Error guardando el SignedData para depuracion: " + e); //$NON-NLS-1$
			}
		}

		// Tal vez el PKCS#7/CMS continen mas de un certificado y el primero no sea el valido
		try {
			// Only input that fails to parse as CMS falls back to a single certificate. A
			// CertificateException raised by a certificate inside a valid SignedData propagates
			// without that fallback.
			return extractCertsFromSignedData(signedData);
		}
		catch (final IOException e) {
			LOGGER.warning(
				"No se ha recibido un SignedData de PKCS#7, se intentara directamente con un X.509: " + e //$NON-NLS-1$
			);
		}

		// En el caso de que no lo sea, trataremos de decodificarlo direcamente como un
		// certificado X.509
		return new X509Certificate[] { decodeCert(signedData) };
	}

	/** Decodifica un Certificado X.509.
	 * @param cert Certificado en formato X.509 DER
	 * @return Certificado decodificado.
	 * @throws CertificateException Cuando el certificado proporcionado no es correcto. */
	private static X509Certificate decodeCert(final byte[] cert) throws CertificateException {
		return (X509Certificate) CF.generateCertificate(new ByteArrayInputStream(cert));
	}

	/** Extrae los certificados que una estructura SignedData de tipo PKCS#7/CMS.
	 * @param p7s PKCS#7/CMS.
	 * @return Lista con los certificados encontrados.
	 * @throws IOException Si la estructura proporcionada no es un PKCS#7/CMS valido.
	 * @throws CertificateException Si algun certificado contenido en el PKCS#7/CMS no
	 * ser un X.509. */
	private static X509Certificate[] extractCertsFromSignedData(final byte[] p7s) throws IOException,
	                                                                                     CertificateException {
		final CMSSignedData cmsSignedData;
		try {
			cmsSignedData = new CMSSignedData(p7s);
		}
		catch (final CMSException e) {
			throw new IOException("La estructura proporcionada no es un SignedData de CMS: " + e, e); //$NON-NLS-1$
		}

		// A null selector matches every certificate, so all certificates are returned in the
		// store's order. A SignedData without certificates gives an empty array, not an exception.
		final Store mCerts = cmsSignedData.getCertificates();
		final List<X509CertificateHolder> certHolders = new ArrayList<X509CertificateHolder>(
			mCerts.getMatches(null)
		);
		final List<X509Certificate> certs = new ArrayList<X509Certificate>(certHolders.size());
		for (final X509CertificateHolder holder : certHolders) {
			certs.add(new JcaX509CertificateConverter().getCertificate(holder));
		}
		return certs.toArray(new X509Certificate[certs.size()]);
	}

	/** Codifica un almacen PKCS#12 con un certificado y su clave privada.
	 * @param privateKeyEntry Par formado por la clave privada para la firma y su certificado.
	 * @param pwd Contrasena del PKCS#12.
	 * @return PKCS#12 codificado.
	 * @throws KeyStoreException Cuando se detecta un problema al montar el PKCS#12.
	 * @throws NoSuchAlgorithmException Cuando no se encuentra alg&uacute;n algoritmo necesario
	 * para la creaci&oacute;n del PKCS#12.
	 * @throws CertificateException Cuando se detecta alg&uacute;n problema con el
	 * certificado de usuario.
	 * @throws IOException Cuando surge alg&uacute;n problema en el montaje del PKCS#12.
	 * @throws NoSuchProviderException Si no se encuentra ninguno de los proveedores
	 * necesarios para generar el PKCS#12. */
	public static byte[] encodePkcs12(final KeyStore.PrivateKeyEntry privateKeyEntry,
			                          final char[] pwd) throws KeyStoreException,
			                                                   NoSuchAlgorithmException,
			                                                   CertificateException,
			                                                   IOException,
			                                                   NoSuchProviderException {
		// The PKCS#12 alias comes from the certificate subject through getAlias.
		return Pkcs12Maker.encodePkcs12(
			privateKeyEntry,
			pwd,
			getAlias(
				(X509Certificate) privateKeyEntry.getCertificate()
			)
		);
	}

	/** Codifica en PKCS#8 una clave.
	 * @param key Clave a codificar.
	 * @param pwd Contrasena de cifrado.
	 * @return PKCS#8 cifrado.
	 * @throws NoSuchAlgorithmException Cuando se requiere un algoritmo no soportado.
	 * @throws InvalidKeySpecException Cuando la clave proporcionada es correcta.
	 * @throws NoSuchPaddingException Si no esta disponible el relleno necesario
	 * durante el cifrado.
	 * @throws InvalidKeyException Cuando ocurre cualquier problema con la clave
	 * privada durante el cifrado.
	 * @throws InvalidAlgorithmParameterException Cuando ocurre un problema con las
	 * opciones necesarias para el cifrado.
	 * @throws IllegalBlockSizeException Cuando se produce un error en el cifrado.
	 * @throws BadPaddingException Cuando el relleno es incorrecto con respecto al
	 * que se esperaba.
	 * @throws InvalidParameterSpecException Cuando ocurre un error con las opciones de cifrado.
	 * @throws IOException Cuando se produce un error generando la codificaci&oacute;n. */
	public static byte[] encodePkcs8(final PrivateKey key,
						 		     final char[] pwd) throws NoSuchAlgorithmException,
															  InvalidKeySpecException,
															  NoSuchPaddingException,
															  InvalidKeyException,
															  InvalidAlgorithmParameterException,
															  IllegalBlockSizeException,
															  BadPaddingException,
															  InvalidParameterSpecException,
															  IOException {

		// Generamos una sal aleatoria
		final Random srand = new SecureRandom();
	    final byte[] salt = new byte[PKCS8_PBE_SALT_SIZE];
	    srand.nextBytes(salt);
	    // The same salt and count feed the cipher and, through the AlgorithmParameters below, the
	    // encoded result. decodePkcs8 depends on finding them there.
	    final PBEParameterSpec pbeParams = new PBEParameterSpec(salt, PKCS8_PBE_HASH_COUNT);

	    final Cipher cipher = Cipher.getInstance(PKCS8_PBE_ALG);
	    cipher.init(
	    	Cipher.ENCRYPT_MODE,
	    	SecretKeyFactory.getInstance(PKCS8_PBE_ALG).generateSecret(
    			new PBEKeySpec(pwd)
			),
	    	pbeParams
	    );

	    final AlgorithmParameters parameters = AlgorithmParameters.getInstance(PKCS8_PBE_ALG);
	    parameters.init(pbeParams);

	    final EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(
	    	parameters,
	    	cipher.doFinal(key.getEncoded())
    	);
	    return epki.getEncoded();
	}

	/** Codifica un SPKAC.
	 * @param keyPair Par de claves para el SPKAC.
	 * @return SPKAC con la clave p&uacute;blica y sin atributos.
	 * @throws NoSuchAlgorithmException Si se requiere un algoritmo no disponible.
	 * @throws NoSuchProviderException Si no est&aacute; disponible el proveedor de seguridad.
	 * @throws InvalidKeySpecException Si surge alg&uacute;n problema con la clave.
	 * @throws IOException Cuando se produce un error al generar el DER del SPKAC.
	 * @throws InvalidKeyException Cuando surge alg&uacute;n problema con la clave usada al firmar.
	 * @throws SignatureException Cuando se produce alg&uacute;n problema al firmar */
	public static byte[] encodeSpkac(final KeyPair keyPair) throws NoSuchAlgorithmException,
			                                                       NoSuchProviderException,
			                                                       InvalidKeySpecException,
			                                                       IOException,
			                                                       InvalidKeyException,
			                                                       SignatureException {
		if (keyPair == null) {
			throw new IllegalArgumentException(
				"El par de claves no puede ser nulo" //$NON-NLS-1$
			);
		}

		// Challenge and signature algorithm are fixed, so the key pair must suit SHA256withRSA.
		final CustomNetscapeCertRequest snr = new CustomNetscapeCertRequest(
				SPKAC_DEFAULT_CHALLENGE,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(DEFAULT_SIGN_ALGO)),
				keyPair.getPublic()
				);

		// Se genera el PKAC y se recupera su DER

		snr.sign(keyPair.getPrivate(), null);

		// Passing a null provider to sign makes it use the BouncyCastle FIPS provider. getEncoded
		// needs the signature that sign stores, so it must come afterwards.
		return snr.getEncoded();
	}

	/** Codifica un SPKAC.
	 * @param keyPair Par de claves (p&uacute;blica y privada) para el SPKAC.
	 * @param provider Proveedor de seguridad a usar (si es <code>null</code>
	 * se usa por defecto el <i>BouncyCastle</i>).
	 * @return SPKAC con la clave p&uacute;blica y sin atributos.
	 * @throws NoSuchAlgorithmException Si se requiere un algoritmo no disponible.
	 * @throws NoSuchProviderException Si no est&aacute; disponible el proveedor de seguridad.
	 * @throws InvalidKeySpecException Si surge alg&uacute;n problema con la clave.
	 * @throws IOException Cuando se produce un error al generar el DER del SPKAC.
	 * @throws InvalidKeyException Cuando surge alg&uacute;n problema con la clave usada al firmar.
	 * @throws SignatureException Cuando se produce alg&uacute;n problema al firmar */
	public static byte[] encodeSpkac(final KeyPair keyPair,
									 final Provider provider) throws NoSuchAlgorithmException,
																	 NoSuchProviderException,
																	 InvalidKeySpecException,
																	 IOException,
																	 InvalidKeyException,
																	 SignatureException {
		if (keyPair == null) {
			throw new IllegalArgumentException(
				"El par de claves no puede ser nulo" //$NON-NLS-1$
			);
		}

		final CustomNetscapeCertRequest snr = new CustomNetscapeCertRequest(
				SPKAC_DEFAULT_CHALLENGE,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(DEFAULT_SIGN_ALGO)),
				keyPair.getPublic()
		);

		// Se genera el PKAC y se recupera su DER
		snr.sign(keyPair.getPrivate(), provider);

		// getEncoded depends on the signature stored by the sign call above.
		return snr.getEncoded();
	}

	/** Genera un par de claves.
	 * @param keySize Tama&ntilde;o de la clave.
	 * @param provider Proveedor de seguridad para generar la clave.
	 * Si es <code>null</code> se usar&aacute; por defecto el primero disponible.
	 * @return Par de claves generado.
	 * @throws NoSuchAlgorithmException Si se requiere un algoritmo no soportado. */
	public static KeyPair generateKeyPair(final int keySize, final Provider provider) throws NoSuchAlgorithmException {
		final KeyPairGenerator kpgRsa;
		if (provider == null) {
			// With no provider, the first installed provider supporting RSA is used. keySize goes
			// unchanged to initialize, which rejects sizes that provider does not support.
			kpgRsa = KeyPairGenerator.getInstance(RSA);
		}
		else {
			kpgRsa = KeyPairGenerator.getInstance(RSA, provider);
		}
		kpgRsa.initialize(keySize);
		return kpgRsa.generateKeyPair();
	}

	/** Devuelve el alias usado para un certificado x509 para su almacenamiento en keystore.
	 * @param x509 Certificado X.509.
	 * @return Nombre del certificado. */
	public static String getAlias(final X509Certificate x509) {

		final String alias;
		final String strSubject = x509.getSubjectX500Principal().toString();
		// A subject without a CN gives null here, which leads to the random alias below.
		final String cn = AOUtil.getCN(strSubject);

		if (cn != null) {
			// Spaces, hyphens, parentheses and commas become underscores, and the listed accented
			// letters, ç and ñ become plain ASCII. For example, "José García-López (FIRMA)" gives
			// "Jose_Garcia_Lopez__FIRMA_". Other characters are kept. Certificates sharing a CN
			// get the same alias.
			alias = cn.replace(" ", "_") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("-", "_") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("(", "_") //$NON-NLS-1$ //$NON-NLS-2$
					.replace(")", "_") //$NON-NLS-1$ //$NON-NLS-2$
					.replace(",", "_") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00E1", "a") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00E9", "e") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00ED", "i") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00F3", "o") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00FA", "u") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00C1", "A") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00C9", "E") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00CD", "I") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00D3", "O") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00DA", "U") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00E7", "c") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00C7", "C") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00F1", "n") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00D1", "N") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00FB", "u") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00DB", "U") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00E0", "a") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00E8", "e") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00EC", "i") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00F2", "o") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00F9", "u") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00C0", "A") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00C8", "E") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00CC", "I") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00D2", "O") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00D9", "U") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00E4", "a") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00EB", "e") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00EF", "i") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00F6", "o") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00FC", "u") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00C4", "A") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00CB", "E") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00CF", "I") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00D6", "O") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("\u00DC", "U") //$NON-NLS-1$ //$NON-NLS-2$
			;
		}
		else {
			// The random alias differs on every call, so a certificate without a CN never gets a
			// stable alias.
			alias = UUID.randomUUID().toString();
		}
		return alias;
	}

	/** <p>Exception para indicar que la contrase&ntilde;a proporcionada para
	 * descifrar el
	 * <code>byte[]</code>
	 * de PKCS#8 no es correcta.</p> */
	public static class BadPkcs8PasswordException extends Exception {

		/** Serial Id. */
		private static final long serialVersionUID = 7531177183095482815L;

		/** Construye el <i>Exception</i>.
		 * @param t <i>Throwable</i> que ocasiona esta
		 * <code>Exception</code>. */
		public BadPkcs8PasswordException(final Throwable t) {
			super(t);
		}
	}

	/** Comprueba que ambos extremos de un par de clave correspondan entre si.
	 * @param k1 Primer extremo de la clave.
	 * @param k2 Segundo extremo de la clave.
	 * @return <code>true</code> si corresponden, <code>false</code> en otro caso. */
	public static boolean matches(final PublicKey k1, final PrivateKey k2) {
		// A null on either side means no match, not an exception.
		if (k1 == null || k2 == null) {
			return false;
		}
		if (k1 instanceof RSAPublicKey && k2 instanceof RSAPrivateKey) {
			final RSAPublicKey k1rsa = (RSAPublicKey) k1;
			final RSAPrivateKey k2rsa = (RSAPrivateKey) k2;
			// For a matching pair, e*d - 1 is a multiple of the order of the multiplicative group
			// mod n, so 2 raised to it mod n is 1. Base 2 works because RSA moduli are odd. For
			// example, with n = 33, e = 3 and d = 7, e*d - 1 = 20 and 2^20 mod 33 = 1. Comparing
			// the moduli first avoids the exponentiation for unrelated keys.
			return k1rsa.getModulus().equals(k2rsa.getModulus())
					&& BigInteger.valueOf(2).modPow(
							k1rsa.getPublicExponent().multiply(
									k2rsa.getPrivateExponent()
							).subtract(
									BigInteger.ONE
							),
							k1rsa.getModulus()
							).equals(BigInteger.ONE);
		}
		// Only RSA pairs are compared. Any other type, or a mixed pair, is logged and reported as
		// no match.
		LOGGER.severe(
			"Tipo de clave no soportado: " + k1.getAlgorithm() //$NON-NLS-1$
		);
		return false;
	}

	/** Descomprime un
	 * <code>byte[]</code>
	 * con GUNZIP.
	 * @param in
	 * <code>byte[]</code>
	 * a descomprimir.
	 * @return
	 * <code>byte[]</code>
	 * descomprimido.
	 * @throws IOException Cuando ocurre un error al desempaquetar. */
	public static byte[] gunzipBytes(final byte[] in) throws IOException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(in);) {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
				try (GZIPInputStream gis = new GZIPInputStream(bais);) {
					final byte[] buf = new byte[GUNZIP_BUFFER_SIZE];
					int read;
					// Reads in 1024-byte chunks until end of stream. Input that is not GZIP fails
					// earlier, in the GZIPInputStream constructor, with an IOException.
					while ((read=gis.read(buf)) != -1) {
				        baos.write(buf, 0, read);
				    }
					// Closing the byte-array streams does not touch their contents, and the
					// enclosing try blocks close all three again without harm.
					bais.close();
					baos.close();
					gis.close();
					return baos.toByteArray();
				}
			}
		}
	}

	/** Comprime un array
	 * <code>byte[]</code>
	 * con GZIP.
	 * @param in
	 * <code>byte[]</code>
	 * a comprimir.
	 * @return
	 * <code>byte[]</code>
	 * comprimido.
	 * @throws IOException Cuando ocurre un error al comprimir. */
	public static byte[] gzipBytes(final byte[] in) throws IOException {
		// The input length is only the starting capacity of the output buffer.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(in.length);) {
			try (GZIPOutputStream gos = new GZIPOutputStream(baos);) {
				gos.write(in);
				baos.close();
				// gos.close() writes the GZIP trailer into baos, so it must run before
				// toByteArray. Closing baos first does not prevent this, because closing a
				// ByteArrayOutputStream has no effect on its buffer.
				gos.close();
				return baos.toByteArray();
			}
		}
	}
}
