package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.keystores.AOKeyStore;
import es.gob.afirma.keystores.KeyStoreUtilities;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.SwingWorker;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Implementa las tareas gen&eacute;ricas de acceso y generaci&oacute;n de claves
 * en tarjetas mediante PKCS#11.
 */
abstract class Pkcs11UtilGen {

	static final Logger LOGGER = Logger.getLogger(Pkcs11UtilGen.class.getName());

	abstract String getCardName();

	/**
	 * Carga el almacén PKCS#11, permitiendo introducir el PIN o usar uno
	 * predefinido.
	 * @param pwc PasswordCallback para la introducción del PIN.
	 * @param parent Componente padre.
	 * @param ckaIdHex CKA_ID del certificado seleccionado de la tarjeta
	 * @return Almacén de claves PKCS#11.
	 * @throws KeyStoreException Cuando no se puede cargar el almacén de claves.
	 * @throws IOException Cuando hay problemas con el proveedor PKCS#11.
	 */
	final KeyStore loadPkcs11(final PasswordCallback pwc, final Component parent, final String ckaIdHex) throws KeyStoreException, IOException {
		// A null callback falls back to the generic PKCS#11 PIN prompt, so getKeyStore never sees
		// null from this path.
		return getKeyStore(
				pwc != null ? pwc : AOKeyStore.PKCS11.getStorePasswordCallback(null, CertRequestMessages.getString("Pkcs11UtilCeres.0")), //$NON-NLS-1$
				parent,
				ckaIdHex
		);
	}

	static final X509Certificate createDummySelfSignedCert(final String dnIssuer, final KeyPair keyPair, final Provider provider) throws CertificateException {
		if (keyPair == null) {
			throw new IllegalArgumentException("Es necesario proporcionar el par de claves del certificado"); //$NON-NLS-1$
		}
		// validez del certificado
		final Date notBefore = new Date();
		final Date notAfter = new Date();
		// Validity is 10 years of 365 days each: 365 * 24 * 60 * 60 * 1000 * 10 = 315,360,000,000
		// ms. The long literal keeps the product from overflowing int.
		notAfter.setTime(new Date().getTime() + (365L * 24 * 60 * 60 * 1000 * 10));

		// The same DN is used as issuer and subject, which makes the certificate self-signed. A
		// null DN falls back to "cn=dummy".
		final X500Name issuerName = new X500Name(dnIssuer != null ? dnIssuer : "cn=dummy"); //$NON-NLS-1$

		// construimos el certificado
		final X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
			 issuerName,
			 BigInteger.valueOf(new SecureRandom().nextInt()),
			 notBefore,
			 notAfter,
			 new X500Name(dnIssuer != null ? dnIssuer : "cn=dummy"), // subject //$NON-NLS-1$
			 keyPair.getPublic()
		);

		// KeyUsage flags are combined with bitwise OR into one bit string. Each constant sets the
		// bit noted beside it.
		final KeyUsage keyUsage = new KeyUsage(
			KeyUsage.digitalSignature | //bit 0
			KeyUsage.keyEncipherment | //bit 2
			KeyUsage.dataEncipherment | //bit 3
			KeyUsage.keyCertSign | // bit 5
			KeyUsage.cRLSign // bit 6
		);

		try {
			certBuilder.addExtension(Extension.keyUsage, false, keyUsage);
		}
		catch (final CertIOException e) {
			throw new CertificateException("Error estableciendo el KeyUsage del certificado: " + e); //$NON-NLS-1$
		}

		// Se establece las caracteristicas extendidas de uso de la clave:
        // TLS WEB Server Authentication, TLS WEB Client Authentication y Cualquie uso
		final ASN1EncodableVector vectorUsages = new ASN1EncodableVector();
	    vectorUsages.add(KeyPurposeId.id_kp_serverAuth);
        vectorUsages.add(KeyPurposeId.id_kp_clientAuth);
        vectorUsages.add(KeyPurposeId.anyExtendedKeyUsage);
        try {
        	certBuilder.addExtension(Extension.extendedKeyUsage, false, new DERSequence(vectorUsages));
        }
        catch (final CertIOException e) {
        	throw new CertificateException("Error estableciendo el ExtendedKeyUsage del certificado: " + e); //$NON-NLS-1$
        }

        // firmamos el certificado
		try {
			// Si se ha indicado un proveedor preferente, lo usaremos
			final JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA256withRSA"); //$NON-NLS-1$
			// Without a provider, the signer is built from the default JCA providers. A card-held
			// private key then needs the card's provider to be registered.
			final ContentSigner sigGen = provider != null ?
						contentSignerBuilder.setProvider(provider).build(keyPair.getPrivate()) :
						contentSignerBuilder.build(keyPair.getPrivate());

			// obtenemos el certificado generado
			return new JcaX509CertificateConverter().getCertificate(certBuilder.build(sigGen));
		}
		catch (final OperatorCreationException e) {
			throw new CertificateException("Error durante la auto-firma del certificado: " + e, e); //$NON-NLS-1$
		}
	}

	/** Par de claves de usuario y datos PKCS#10 asociados. */
	public static final class CsrAndKeyPair {

		private final byte[] csr;
		private final KeyPair keyPair;
		private final Provider provider;

		/**
		 * Construye un con la PKCS#10 y el par de claves asociados.
		 * @param pkcs10 PKCS#10 o SPKAC.
		 * @param kp Par de claves asociados con el PKCS#10.
		 * @param provider Proveedor con el que se generaron las claves.
		 */
		CsrAndKeyPair(final byte[] pkcs10, final KeyPair kp, final Provider provider) {
			if (pkcs10 != null) {
				// The array is cloned on the way in and again in getCsr, so the caller can't
				// change the stored CSR afterwards.
				csr = pkcs10.clone();
			}
			else {
				csr = null;
			}
			keyPair = kp;
			this.provider = provider;
		}

		/** Devuelve el par de claves de usuario.
		 * @return Par de claves de usuario. */
		public KeyPair getKeyPair() {
			return keyPair;
		}

		/** Devuelve la PKCS#10 codificada en DER.
		 * @return PKCS#10. */
		public byte[] getCsr() {
			return csr != null ? csr.clone() : null;
		}

		public Provider getProvider() {
			return provider;
		}
	}

	/**
	 * Genera un par de claves RSA, crea una SPKAC y lo devuelve ambas cosas.
	 * @param keySize Tamaño de la clave.
	 * @param parent Componente padre.
	 * @param pwc PasswordCallback para la introducción del PIN.
	 * @param ckaId CKA_ID a asignar al nuevo par de claves.
	 * @return SPKAC y par de claves generado.
	 * @throws ExecutionException
	 * @throws InterruptedException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	protected final CsrAndKeyPair createKeyPairOnCard(final int keySize, final Frame parent, final PasswordCallback pwc, final Integer ckaId)
			throws ExecutionException, InterruptedException, KeyStoreException, IOException {

		// CKA_ID is the hex of the decimal text's bytes in the default charset, not of the number
		// itself. For example, ckaId 12 becomes the bytes "1","2", written as "3132". A null ckaId
		// throws NullPointerException here.
		final KeyStore ks = loadPkcs11(pwc, parent, String.format("%x", new BigInteger(1, ckaId.toString().getBytes(Charset.defaultCharset())))); //$NON-NLS-1$

		final CommonWaitDialog signWaitDialog = new CommonWaitDialog(parent,
				CertRequestMessages.getString("Pkcs11Util.1"), //$NON-NLS-1$
				CertRequestMessages.getString("Pkcs11Util.2")); //$NON-NLS-1$

		final SwingWorker<CsrAndKeyPair, Void> task = new SwingWorker<CsrAndKeyPair, Void>() {

			@Override
			protected CsrAndKeyPair doInBackground() throws NoSuchAlgorithmException, CertificateException, KeyStoreException,
															InvalidKeyException, NoSuchProviderException, InvalidKeySpecException,
															SignatureException, IOException {

				// The keys are generated with the card's own PKCS#11 provider, so the private key
				// is created on the token.
				final Provider provider = ks.getProvider();

				Security.addProvider(provider);
				// BC FIPS is registered only if absent. It is removed again below, after the
				// temporary certificate is built.
				if (Security.getProvider(BouncyCastleFipsProvider.PROVIDER_NAME) == null) {
					Security.addProvider(new BouncyCastleFipsProvider());
				}

				final KeyPair kp = CryptoUtil.generateKeyPair(keySize, provider);

				// Almacenamos el CKA_ID en la BBDD
				try {
					// A database failure is only logged, so generation carries on without the
					// stored CKA_ID mapping.
					DaoFactory.getDao().storeCkaId(getPublicKeyHash(kp.getPublic()), ckaId.toString());
				}
				catch (final SQLException e) {
					LOGGER.log(Level.SEVERE, "ERR-229: No se ha podido guardar el CKA_ID en la BBDD local: " + e, e);
				}

				// Antes de crear la SPKAC, debemos crear la entrada en el almacen de certificados
				final X509Certificate cert = createDummySelfSignedCert("cn=TEMPORAL", kp, provider); //$NON-NLS-1$

				// se retira el provider de BC FIPS para evitar conflicto con el provider SunPKCS11
				Security.removeProvider(BouncyCastleFipsProvider.PROVIDER_NAME);

				// The entry alias is the decimal ckaId text, not the hex CKA_ID given in the
				// config template.
				ks.setKeyEntry(
						ckaId.toString(),
						kp.getPrivate(),
						null,
						new Certificate[] { cert }
					);

				return new CsrAndKeyPair(
						// SPKAC
						CryptoUtil.encodeSpkac(kp, provider),
						// Par de claves generado
						kp,
						provider
					);
			}

			@Override
			protected void done() {
				super.done();
				signWaitDialog.dispose();
			}
		};

		// Iniciamos la tarea asincrona
		task.execute();

		// Mostramos el dialogo
		signWaitDialog.setVisible(true);

		// Si llegamos aqui, es que el usuario no cancelo el dialog.

		return task.get();
	}

	static final String getPublicKeyHash(final PublicKey pubKey) {
		final String key;
		try {
			key = Base64.encode(MessageDigest.getInstance("SHA-256").digest(pubKey.getEncoded()), true); //$NON-NLS-1$
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("El sistema no soporta el algoritmo de huella SHA-256: " + e, e); //$NON-NLS-1$
		}
		// This keeps 19 characters whenever the Base64 is longer than 20, and returns a string of
		// 20 or fewer unchanged. This value is the lookup key under which the CKA_ID is stored.
		return key.length() > 20 ? key.substring(0, 19) : key;
	}

	/**
	 * Obtiene un almacén de claves PKCS#11.
	 * @param pwc PasswordCallback para la introducción del PIN.
	 * @param parent Componente padre.
	 * @param ckaIdHex CKA_ID del almacén de claves, indicado en hexadecimal.
	 * @return Almacén de claves.
	 */
	private final KeyStore getKeyStore(final PasswordCallback pwc, final Component parent, final String ckaIdHex) throws IOException, KeyStoreException {

		if (pwc == null) {
			throw new IllegalArgumentException("Es necesario proporcionar un PasswordCallback"); //$NON-NLS-1$
		}

		// getBytes() uses the platform default charset, so a non-ASCII library path depends on
		// that encoding.
		final byte[] p11Config = createPKCS11ConfigFile(ckaIdHex).getBytes();

		Provider p11Provider;
		try {
			// Provider initialisation is tried twice before failing. Only the second exception is
			// reported.
			p11Provider = getP11Provider(p11Config);
		}
        catch (final Exception e) {
	        LOGGER.warning("Ha fallado el primer intento de inicializacion del PKCS#11, se reintentara: " + e); //$NON-NLS-1$
	        try {
	        	p11Provider = getP11Provider(p11Config);
			}
	        catch (final Exception e1) {
		        throw new KeyStoreException("No se ha podido instanciar el proveedor: " + e1, e1); //$NON-NLS-1$
			}
		}

		final KeyStoreUtilities.PasswordCallbackHandler passwordHandler = new KeyStoreUtilities.PasswordCallbackHandler(parent, pwc);
		final KeyStore.Builder builder = KeyStore.Builder.newInstance(
			"PKCS11", //$NON-NLS-1$
			p11Provider,
			new KeyStore.CallbackHandlerProtection(passwordHandler)
		);
        try {
            return builder.getKeyStore();
        }
        catch (final KeyStoreException e) {
            // A KeyStoreException is turned into a cancellation only when the PIN dialog reports
            // it was cancelled. Every other failure is rethrown unchanged.
            if (passwordHandler.isCancelled()) {
                LOGGER.warning("Se ha detectado la cancelacion del dialogo de PIN: " + e); //$NON-NLS-1$
                throw new AOCancelledOperationException("Se cancelo el dialogo de insercion de PIN"); //$NON-NLS-1$
            }
            throw e;
        }

	}

	protected abstract String getPkcs11LibPath() throws IOException;

	/** Genera una configuración en memoria para un SunPKCS#11.
	 * @param ckaIdHex Identificador opcional al que se ligara el par de claves
	 * @return Cadena con el texto de configuración.
	 * @throws IOException Si no encuentra la biblioteca PKCS#11. */
	protected String createPKCS11ConfigFile(final String ckaIdHex) throws IOException {

		final String osLibName = getPkcs11LibPath();

		if (osLibName == null) {
			throw new IllegalArgumentException("No se ha podido localizar la biblioteca PKCS#11"); //$NON-NLS-1$
		}
		if (!new File(osLibName).isFile()) {
			throw new IOException("La biblioteca '" + osLibName + "' no existe"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Dots and spaces in the file name become underscores, and the result is used as the
		// provider name.
		final String libName = new File(osLibName).getName().replace('.', '_').replace(' ', '_');

		final StringBuilder config = new StringBuilder();
		config.append("library=");
		// Hay que evitar que en la ruta de la biblioteca PKCS#11 haya
		// parentesis
		if (osLibName.contains(")") || //$NON-NLS-1$
				osLibName.contains("(")) { //$NON-NLS-1$
			// A path containing parentheses is replaced by its short form. On non-Windows systems
			// getShort returns it unchanged.
			config.append(getShort(osLibName));
		}
		else {
			config.append(osLibName);
		}
		config.append("\r\n");
		config.append("name=");
		config.append(libName != null ? libName : "FNMT-PKCS11");
		config.append("\r\n");
		config.append("showInfo=true" + "\r\n");
		config.append("disabledMechanisms={ CKM_SHA1_RSA_PKCS }" + "\r\n");
		// These attribute lines form the template applied to objects the provider creates. Keys
		// live on the token, and private keys are sensitive, non-extractable and sign-only.
		config.append("attributes(*,*,*) = { CKA_TOKEN = true }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_PRIVATE = true }" + "\r\n");
		config.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_PRIVATE = false }" + "\r\n");
		config.append("attributes(*,*,*) = { CKA_MODIFIABLE = true }" + "\r\n");
		config.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_ENCRYPT = false }" + "\r\n");
		config.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_VERIFY = true }" + "\r\n");
		config.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_VERIFY_RECOVER = true }" + "\r\n");
		config.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_WRAP = false }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_LOCAL = true }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SENSITIVE = true }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_DECRYPT = false }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SIGN_RECOVER = true }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_UNWRAP = false }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_EXTRACTABLE = false }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_ALWAYS_SENSITIVE = true }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_NEVER_EXTRACTABLE = true }" + "\r\n");
		config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SIGN = true }" + "\r\n");
		if (ckaIdHex != null) {
			// This is applied only to generated objects, so new key pairs receive this CKA_ID. The
			// value must be hex digits with no prefix.
			config.append("attributes(generate,*,*) = { CKA_ID = 0h" + ckaIdHex + " }" + "\r\n");
		}
		else if (CertRequest.DEBUG) {
			LOGGER.warning("Generada plantilla para el PKCS#11 sin CKA_ID");
		}

		LOGGER.info("Creada configuracion PKCS#11" + (CertRequest.DEBUG ?  (":\r\n" + config.toString()) : "")); //$NON-NLS-1$

		return config.toString();
	}

	/**
	 * Función que devuelve el nombre corto de una ruta de archivo teniendo en
	 * cuenta el nombre indicado como entrada con acentos, espacios o cualquier
	 * otro carácter especial.
	 * @param longPath
	 *            Nombre largo del archivo al que se quiere obtener la ruta
	 *            corta.
	 * @return El nombre corto del archivo indicado.
	 */
	protected static final String getShort(final String longPath) {
		// Short names exist only on Windows, and only for paths that exist, so in all other cases
		// the input is returned as is.
		if (longPath == null || !Platform.OS.WINDOWS.equals(Platform.getOS())) {
			return longPath;
		}

		if (!new File(longPath).exists()) {
			return longPath;
		}

		String shortPath;
		try (
			final InputStream is = new ProcessBuilder("cmd.exe", "/c", "for %f in (\"" + longPath + "\") do @echo %~sf").start().getInputStream() //$NON-NLS-1$
		) {
			// The output of the cmd "for ... %~sf" expansion is the 8.3 short path. Any failure
			// falls back to the long path.
			shortPath = new String(AOUtil.getDataFromInputStream(is)).trim();
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha podido obtener el nombre corto de " + longPath + ": " + e); //$NON-NLS-1$
			shortPath = longPath;
		}

		return shortPath;
	}

	protected static final Provider getP11Provider(final byte[] p11Config) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException, IOException {
		// Java 9+ configures SunPKCS11 through Provider.configure with a file path, while Java 8
		// uses the constructor that takes an InputStream.
		return AOUtil.isJava9orNewer() ?
			// Java 9+. Configuramos el SunPKCS11 mediante un fichero temporal
			getP11ProviderJava9(p11Config) :
			// Java 8. Usamos el constructor por InputStream
			getP11ProviderJava8(p11Config);
	}

	/**
	 * configure is called by reflection so the code also compiles against Java 8, where the method
	 * doesn't exist.
	 */
	private static final Provider getP11ProviderJava9(final byte[] p11Config) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		final Provider emptyP11Factory = Security.getProvider("SunPKCS11"); //$NON-NLS-1$

		// The config file stays on disk until the JVM exits, because deleteOnExit only runs at
		// shutdown.
		final File p11CfgFile = File.createTempFile("pkcs11_", ".cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream fos = new FileOutputStream(p11CfgFile);) {
			fos.write(p11Config);
		}

		final Provider p11Provider = (Provider) Provider.class.getMethod("configure", new Class<?>[] { String.class }).invoke(emptyP11Factory, p11CfgFile.getAbsolutePath()); //$NON-NLS-1$

		// Borramos el fichero al finalizar la ejecucion
		p11CfgFile.deleteOnExit();

		return p11Provider;
	}

	@SuppressWarnings("restriction")
	private static final Provider getP11ProviderJava8(final byte[] p11Config) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		final Provider p11Provider = (Provider) Class
				.forName("sun.security.pkcs11.SunPKCS11") //$NON-NLS-1$
				.getConstructor(new Class<?>[] { InputStream.class })
				.newInstance(new ByteArrayInputStream(p11Config));

		// Only the Java 8 path registers the provider globally. On Java 9+, registration happens
		// later in createKeyPairOnCard.
		Security.addProvider(p11Provider);

		return p11Provider;
	}

	/**
	 * Excepcion que se produce cuando no se encuentra el controlador PKCS#11
	 * siendo este necesario.
	 */
	public final class DriverNotFoundException extends IOException {

		private static final long serialVersionUID = -606424211692092007L;

		/**
		 * Construye la excepci&oacute;n con la especificaci&oacute;n de la
		 * ruta que estaba inicializada y no existe.
		 * @param msg Descripci&oacute;n del error.
		 */
		public DriverNotFoundException(final String msg) {
			super(msg);
		}
	}
}
