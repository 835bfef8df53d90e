/*
 * Loads a fixed set of X.509 CA certificates from classpath resources once, when the class is
 * initialised, and uses them to rebuild ordered certificate chains. buildCertPath takes a received
 * chain and asks getUserCert for its first non-authority entry, using isAuthority to decide. It
 * then hands that entry to getCertPath, which matches its issuer name against the loaded
 * certificates and returns leaf, intermediate, root. When no issuer matches, the received chain is
 * returned as it came. The loaded certificates are static state, only read after initialisation,
 * and getIntermediateSvrSslCaCerts hands out a subset of them.
 */
package es.gob.torlelor.cert.certrequest.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

/**
 * <p>Clase de utilidad para la recuperacion de las entidades de certificacion necesarias para la cadena de
 * certificacion.</p>
 */
public final class CertPathUtil {

	/** Logger del sistema. */
	static final Logger LOGGER = Logger.getLogger(CertPathUtil.class.getName());

	/**
	 * Root certificates. getCertPath ends every chain it builds with one of these three, and
	 * compares their subjects with the input to detect a root passed in directly.
	 */
	private static final X509Certificate AC_RAIZ_FNMT_RCM;
	private static final X509Certificate AC_RAIZ_FNMT_RCM_DES;
	private static final X509Certificate AC_RAIZ_FNMT_RCM_PRE;

	/**
	 * Intermediates for user certificates. The unsuffixed one chains to the unsuffixed root and
	 * the _PRE one to the _PRE root.
	 */
	private static final X509Certificate AC_FNMT_USUARIOS;
	private static final X509Certificate AC_FNMT_USUARIOS_PRE;

	/**
	 * Chains to the _DES root in getCertPath.
	 */
	private static final X509Certificate AC_PERSONAS_FISICAS_DES;

	/**
	 * Each of the three representation intermediates, whatever its suffix, is paired with the
	 * unsuffixed root in getCertPath.
	 */
	private static final X509Certificate AC_REPRESENTACION;
	private static final X509Certificate AC_REPRESENTACION_DES;
	private static final X509Certificate AC_REPRESENTACION_PRE;

	/**
	 * Public administration and computer component intermediates. Each chains to the root with the
	 * same suffix.
	 */
	private static final X509Certificate ADMINISTRACION_PUBLICA;
	private static final X509Certificate ADMINISTRACION_PUBLICA_DES;
	private static final X509Certificate ADMINISTRACION_PUBLICA_PRE;
	private static final X509Certificate AC_COMPONENTES_INFORMATICOS;
	private static final X509Certificate AC_COMPONENTES_INFORMATICOS_DES;
	private static final X509Certificate AC_COMPONENTES_INFORMATICOS_PRE;

	/**
	 * Used only by getIntermediateSvrSslCaCerts. getCertPath has no branch for these six, so a
	 * certificate they issued ends in CertChainBuilderException there and in the fallback of
	 * buildCertPath.
	 */
	private static final X509Certificate AC_SSLEV_DES;
	private static final X509Certificate AC_SSLEV_PRE;
	private static final X509Certificate AC_SSLEV_PRO;
	private static final X509Certificate AC_SSLOV_DES;
	private static final X509Certificate AC_SSLOV_PRE;
	private static final X509Certificate AC_SSLOV_PRO;

	/**
	 * Unsuffixed and _PRE variants, chained to the root with the same suffix.
	 */
	private static final X509Certificate AC_SECTOR_PUBLICO;
	private static final X509Certificate AC_SECTOR_PUBLICO_PRE;

	static {
		// Any CertificateException or IOException becomes an IllegalStateException. Thrown from a
		// static initialiser, it reaches the first user of the class as
		// ExceptionInInitializerError, and later uses fail with NoClassDefFoundError, so no partly
		// loaded set is ever visible.
		try {
			// One factory instance parses every resource in turn.
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Se cargan las entidades raiz
			try (final InputStream acRaizStream = CertPathUtil.class.getResourceAsStream("/root/AC_Raiz_FNMT-RCM_SHA256.cer")) {
				// Each stream is closed by its own try-with-resources block before the next
				// resource is opened. A resource that fails to parse aborts the remaining loads.
				AC_RAIZ_FNMT_RCM = (X509Certificate) cf.generateCertificate(acRaizStream);
			}
			try (final InputStream acRaizStream = CertPathUtil.class.getResourceAsStream("/root/AC_Raiz_FNMT-RCM_SHA256_DES.cer")) {
				AC_RAIZ_FNMT_RCM_DES = (X509Certificate) cf.generateCertificate(acRaizStream);
			}
			try (final InputStream acRaizStream = CertPathUtil.class.getResourceAsStream("/root/AC_Raiz_FNMT-RCM_SHA256_PRE.cer")) {
				AC_RAIZ_FNMT_RCM_PRE = (X509Certificate) cf.generateCertificate(acRaizStream);
			}

			// Entidades de Usuarios
			try (final InputStream acUsuStream = CertPathUtil.class.getResourceAsStream("/root/AC_FNMT_Usuarios.cer")) {
				AC_FNMT_USUARIOS = (X509Certificate) cf.generateCertificate(acUsuStream);
			}
			try (final InputStream acUsuStream = CertPathUtil.class.getResourceAsStream("/root/AC_FNMT_Usuarios_PRE.cer")) {
				AC_FNMT_USUARIOS_PRE = (X509Certificate) cf.generateCertificate(acUsuStream);
			}
			try (final InputStream acUsuStream = CertPathUtil.class.getResourceAsStream("/root/AC_Personas_Fisicas_DES.cer")) {
				AC_PERSONAS_FISICAS_DES = (X509Certificate) cf.generateCertificate(acUsuStream);
			}

			// Entidades de Representacion
			try (final InputStream acAaPpStream = CertPathUtil.class.getResourceAsStream("/root/AC_Representacion.cer")) {
				AC_REPRESENTACION = (X509Certificate) cf.generateCertificate(acAaPpStream);
			}
			try (final InputStream acAaPpStream = CertPathUtil.class.getResourceAsStream("/root/AC_Representacion_DES.cer")) {
				AC_REPRESENTACION_DES = (X509Certificate) cf.generateCertificate(acAaPpStream);
			}
			try (final InputStream acAaPpStream = CertPathUtil.class.getResourceAsStream("/root/AC_Representacion_PRE.cer")) {
				AC_REPRESENTACION_PRE = (X509Certificate) cf.generateCertificate(acAaPpStream);
			}

			// Entidades para Sector Publico
			try (final InputStream acSecAdStream = CertPathUtil.class.getResourceAsStream("/root/AC_Administracion_Publica_SHA256.cer")) {
				ADMINISTRACION_PUBLICA = (X509Certificate) cf.generateCertificate(acSecAdStream);
			}
			try (final InputStream acSecAdStream = CertPathUtil.class.getResourceAsStream("/root/AC_Administracion_Publica_SHA256_DES.cer")) {
				ADMINISTRACION_PUBLICA_DES = (X509Certificate) cf.generateCertificate(acSecAdStream);
			}
			try (final InputStream acSecAdStream = CertPathUtil.class.getResourceAsStream("/root/AC_Administracion_Publica_SHA256_PRE.cer")) {
				ADMINISTRACION_PUBLICA_PRE = (X509Certificate) cf.generateCertificate(acSecAdStream);
			}
			try (final InputStream acSecAdStream = CertPathUtil.class.getResourceAsStream("/root/AC_Componentes_Informaticos_SHA256.cer")) {
				AC_COMPONENTES_INFORMATICOS = (X509Certificate) cf.generateCertificate(acSecAdStream);
			}
			try (final InputStream acSecAdStream = CertPathUtil.class.getResourceAsStream("/root/AC_Componentes_Informaticos_SHA256_DES.cer")) {
				AC_COMPONENTES_INFORMATICOS_DES = (X509Certificate) cf.generateCertificate(acSecAdStream);
			}
			try (final InputStream acSecAdStream = CertPathUtil.class.getResourceAsStream("/root/AC_Componentes_Informaticos_SHA256_PRE.cer")) {
				AC_COMPONENTES_INFORMATICOS_PRE = (X509Certificate) cf.generateCertificate(acSecAdStream);
			}

			// Entidades de Servidores
			try (final InputStream acSrvStream = CertPathUtil.class.getResourceAsStream("/root/AC_SSLEV_DES.cer")) {
				AC_SSLEV_DES = (X509Certificate) cf.generateCertificate(acSrvStream);
			}
			try (final InputStream acSrvStream = CertPathUtil.class.getResourceAsStream("/root/AC_SSLEV_PRE.cer")) {
				AC_SSLEV_PRE = (X509Certificate) cf.generateCertificate(acSrvStream);
			}
			try (final InputStream acSrvStream = CertPathUtil.class.getResourceAsStream("/root/AC_SSLEV_PRO.cer")) {
				AC_SSLEV_PRO = (X509Certificate) cf.generateCertificate(acSrvStream);
			}
			try (final InputStream acSrvStream = CertPathUtil.class.getResourceAsStream("/root/AC_SSLOV_DES.cer")) {
				AC_SSLOV_DES = (X509Certificate) cf.generateCertificate(acSrvStream);
			}
			try (final InputStream acSrvStream = CertPathUtil.class.getResourceAsStream("/root/AC_SSLOV_PRE.cer")) {
				AC_SSLOV_PRE = (X509Certificate) cf.generateCertificate(acSrvStream);
			}
			try (final InputStream acSrvStream = CertPathUtil.class.getResourceAsStream("/root/AC_SSLOV_PRO.cer")) {
				AC_SSLOV_PRO = (X509Certificate) cf.generateCertificate(acSrvStream);
			}

			// Entidades de Sector Publico
			try (final InputStream acPorteStream= CertPathUtil.class.getResourceAsStream("/root/CA_SectorPublico.cer")) {
				AC_SECTOR_PUBLICO = (X509Certificate) cf.generateCertificate(acPorteStream);
			}
			try (final InputStream acPorteStream= CertPathUtil.class.getResourceAsStream("/root/CA_SectorPublico_PRE.cer")) {
				AC_SECTOR_PUBLICO_PRE = (X509Certificate) cf.generateCertificate(acPorteStream);
			}
		}
		catch (final CertificateException | IOException e) {
			// Rethrowing here also keeps the final fields definitely assigned, because the
			// initialiser completes normally only after every one of them has been set.
			throw new IllegalStateException("Error cargando los certificados raiz: " + e, e);
		}
	}

	private CertPathUtil() {
		// No instanciable
	}

	/**
	 * Establece cuales son las entidades de certificacion emisoras de nuestros certificados de SSL.
	 * @return Entidades de certificacion SSL.
	 */
	public static X509Certificate[] getIntermediateSvrSslCaCerts() {
		// Builds a fresh 15-element array on every call: three each of computer components, public
		// administration, representation, SSLEV and SSLOV. Callers may reorder or overwrite it
		// without touching the fields, but the certificate objects are the shared static ones.
		// Roots, user, physical-person and public-sector CAs are left out.
		return new X509Certificate[] {
				AC_COMPONENTES_INFORMATICOS, AC_COMPONENTES_INFORMATICOS_DES, AC_COMPONENTES_INFORMATICOS_PRE,
				ADMINISTRACION_PUBLICA, ADMINISTRACION_PUBLICA_DES, ADMINISTRACION_PUBLICA_PRE,
				AC_REPRESENTACION, AC_REPRESENTACION_DES, AC_REPRESENTACION_PRE,
				AC_SSLEV_DES, AC_SSLEV_PRE, AC_SSLEV_PRO, AC_SSLOV_DES, AC_SSLOV_PRE, AC_SSLOV_PRO
		};
	}

	/**
	 * Indica si un certificado es de autoridad o no.
	 * @param certificate Certificado en formato X509.
	 * @return {@code true} si el certificado es autoridad, {@code false} en caso contrario
	 */
	public static boolean isAuthority(final X509Certificate certificate) {
		// Null is reported as not an authority instead of raising an exception.
		// getBasicConstraints returns -1 when the certificate is not a CA, and getKeyUsage returns
		// null when the extension is absent, so both the CA flag and the key usage must be
		// present. Example: a leaf without basic constraints gives -1 and so false, whatever its
		// key usage.
		if (certificate == null) {
			return false;
		}
		// El indice 5 del uso de clave corresponde a keyCertSign
		return certificate.getBasicConstraints() != -1 &&
				certificate.getKeyUsage() != null &&
				certificate.getKeyUsage()[5];
	}

	/**
	 * Obtiene la cadena de autoridades de un certificado.
	 * @param certificate Certificados de usuario para montar la cadena.
	 * @return cadena de certificacion correspondiente del certificado.
	 * @throws CertChainBuilderException Cuando el emisor del certificado es desconocido.
	 */
	public static X509Certificate[] getCertPath(final X509Certificate certificate) throws CertChainBuilderException {
		// Precondition: a non-null certificate. Every later test reads its subject or issuer.
		if (certificate == null) {
			throw new IllegalArgumentException("El certificado no puede ser nulo"); //$NON-NLS-1$
		}

		// Si es una entidad raiz solo se utiliza esta
		if (AC_RAIZ_FNMT_RCM.getSubjectX500Principal().equals(certificate.getSubjectX500Principal())) {
			// A root is recognised by subject name alone, and the caller's own object is returned
			// on its own, not the loaded field.
			return new X509Certificate[] { certificate };
		}
		if (AC_RAIZ_FNMT_RCM_DES.getSubjectX500Principal().equals(certificate.getSubjectX500Principal())) {
			return new X509Certificate[] { certificate };
		}
		if (AC_RAIZ_FNMT_RCM_PRE.getSubjectX500Principal().equals(certificate.getSubjectX500Principal())) {
			return new X509Certificate[] { certificate };
		}

		// Certificates issued straight by a root get a two-element chain. Only the unsuffixed and
		// _DES roots are tested as issuers at this point.
		if (AC_RAIZ_FNMT_RCM.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_RAIZ_FNMT_RCM };
		}
		if (AC_RAIZ_FNMT_RCM_DES.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_RAIZ_FNMT_RCM_DES };
		}

		// Componentes informaticos
		if (AC_COMPONENTES_INFORMATICOS.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			// From here each branch returns leaf, issuing intermediate, root, in that order, and
			// the first intermediate whose subject equals the certificate's issuer wins. No
			// signature is verified; the match is by distinguished name alone. Example: issuer
			// equal to the subject of AC_COMPONENTES_INFORMATICOS_PRE gives [certificate, that CA,
			// _PRE root].
			return new X509Certificate[] { certificate, AC_COMPONENTES_INFORMATICOS, AC_RAIZ_FNMT_RCM };
		}
		if (AC_COMPONENTES_INFORMATICOS_DES.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_COMPONENTES_INFORMATICOS_DES, AC_RAIZ_FNMT_RCM_DES };
		}
		if (AC_COMPONENTES_INFORMATICOS_PRE.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_COMPONENTES_INFORMATICOS_PRE, AC_RAIZ_FNMT_RCM_PRE };
		}

		// Sector publico
		if (ADMINISTRACION_PUBLICA.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			// The _PRE test comes before _DES here, unlike the surrounding groups. That order only
			// matters if two of these CAs share a subject name.
			return new X509Certificate[] { certificate, ADMINISTRACION_PUBLICA, AC_RAIZ_FNMT_RCM };
		}
		if (ADMINISTRACION_PUBLICA_PRE.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, ADMINISTRACION_PUBLICA_PRE, AC_RAIZ_FNMT_RCM_PRE };
		}
		if (ADMINISTRACION_PUBLICA_DES.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, ADMINISTRACION_PUBLICA_DES, AC_RAIZ_FNMT_RCM_DES };
		}

		// Representación
		if (AC_REPRESENTACION.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_REPRESENTACION, AC_RAIZ_FNMT_RCM };
		}
		if (AC_REPRESENTACION_PRE.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_REPRESENTACION_PRE, AC_RAIZ_FNMT_RCM };
		}
		if (AC_REPRESENTACION_DES.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_REPRESENTACION_DES, AC_RAIZ_FNMT_RCM };
		}

		// Usuarios
		if (AC_FNMT_USUARIOS.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			// User certificates follow the same three-element shape, with the intermediate's
			// suffix picking the root.
			return new X509Certificate[] { certificate, AC_FNMT_USUARIOS, AC_RAIZ_FNMT_RCM };
		}
		if (AC_FNMT_USUARIOS_PRE.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_FNMT_USUARIOS_PRE, AC_RAIZ_FNMT_RCM_PRE };
		}
		if (AC_PERSONAS_FISICAS_DES.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_PERSONAS_FISICAS_DES, AC_RAIZ_FNMT_RCM_DES };
		}

		// Last known issuers. A certificate passing none of the tests above reaches the warning
		// below.
		if (AC_SECTOR_PUBLICO.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_SECTOR_PUBLICO, AC_RAIZ_FNMT_RCM };
		}
		if (AC_SECTOR_PUBLICO_PRE.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return new X509Certificate[] { certificate, AC_SECTOR_PUBLICO_PRE, AC_RAIZ_FNMT_RCM_PRE };
		}

		// Reached only when no subject or issuer test matched. The unknown issuer is logged before
		// the exception, which buildCertPath catches to fall back to the received chain.
		LOGGER.warning("Certificado emitido por una CA desconocida: " + certificate.getIssuerX500Principal()); //$NON-NLS-1$
		throw new CertChainBuilderException();
	}

	/**
	 * Obtiene el certificado de usuario a partir las cadenas de certificacion.
	 * @param certs Cadena de certificaci&oacute;n.
	 * @return Certificado de usuario.
	 */
	public static X509Certificate getUserCert(final X509Certificate[] certs) {
		// Precondition: at least one element. An empty or null array cannot yield a user
		// certificate.
		if (certs == null || certs.length < 1) {
			throw new IllegalArgumentException("Debe proporcionarse al menos un certificado"); //$NON-NLS-1$
		}

		// A one-element array is returned as it is, without asking isAuthority, so a lone root
		// also comes back as the user certificate. getCertPath then recognises it by subject.
		if (certs.length == 1) {
			return certs[0];
		}

		// Otherwise the first non-authority in array order wins, wherever it sits. Example:
		// [intermediate, leaf, root] gives leaf. If every entry is a CA, the loop finishes and
		// IllegalStateException is thrown.
		for (final X509Certificate cert : certs) {
			if (!isAuthority(cert)) {
				return cert;
			}
		}
		throw new IllegalStateException("La cadena de certificados solo contiene autoridades"); //$NON-NLS-1$
	}

	/**
	 * Recupera la cadena de certificacion de un certificado.
	 * @param certChain Cadena del certificado.
	 * @return cadena de certificados ordenada.
	 */
	public static X509Certificate[] buildCertPath(final X509Certificate[] certChain) {
		// Same precondition and message as getUserCert, which is called next, so both entry points
		// reject bad input alike.
		if (certChain == null || certChain.length < 1) {
			throw new IllegalArgumentException("Debe proporcionarse al menos un certificado"); //$NON-NLS-1$
		}

		try {
			// Example: a received [root, leaf] yields leaf, then [leaf, intermediate, root] when
			// the leaf's issuer is known. Only CertChainBuilderException is caught, so the
			// IllegalStateException for an all-authority chain still reaches the caller.
			return getCertPath(getUserCert(certChain));
		}
		catch (final CertChainBuilderException e) {
			LOGGER.info("No se ha podido construir la cadena de certificacion, " + //$NON-NLS-1$
					"se instalara tal y como llega en el PKCS7: " + e); //$NON-NLS-1$
			// The fallback hands back the caller's own array in its original order, not a rebuilt
			// or reordered chain.
			return certChain;
		}
	}
}
