/*
 * Builds the certificate material a CA answer would carry. It loads CA certificates from the /root
 * resources and issues one-day user certificates whose issuer name is copied from such a CA but
 * which are signed by a freshly generated RSA key, not by the CA. It packs certificates into a
 * PKCS#7 SignedData with no content and no signers. It also checks the self-signature of an SPKAC
 * request to recover its public key. issue calls ca to read the issuer name, so the named CA file
 * must exist.
 */
package es.gob.torlelor.cert.certrequest;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificados emitidos con el nombre de las CA sustitutas, como responde la CA a una solicitud. */
final class TestCerts {

	private TestCerts() {
		// No instanciable
	}

	/** Carga un certificado de CA de <code>/root</code>. */
	static X509Certificate ca(final String name) throws Exception {
		try (InputStream is = TestCerts.class.getResourceAsStream("/root/" + name + ".cer")) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		}
	}

	/** Emite un certificado de usuario para una clave p&uacute;blica con el nombre de una CA. */
	static X509Certificate issue(final PublicKey key, final String cn, final String caName) throws Exception {
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// The issuer is the CA's encoded subject, so the names match byte for byte. The serial is
		// System.nanoTime(). Validity runs from one minute (60000 ms) before now to one day
		// (86400000 ms) after.
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
			X500Name.getInstance(ca(caName).getSubjectX500Principal().getEncoded()),
			BigInteger.valueOf(System.nanoTime()),
			new Date(System.currentTimeMillis() - 60000),
			new Date(System.currentTimeMillis() + 86400000L),
			new X500Name("C=ES, CN=" + cn),
			key
		);
		// Key usage is marked critical and allows digital signature only.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		return new JcaX509CertificateConverter().getCertificate(
			builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kpg.generateKeyPair().getPrivate()))
		);
	}

	/** <i>SignedData</i> PKCS#7 que solo contiene certificados. */
	static byte[] p7(final X509Certificate... certs) throws Exception {
		final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
		// No signer is added and CMSAbsentContent gives no encapsulated content, so the output
		// holds only the certificates.
		return gen.generate(new CMSAbsentContent()).getEncoded();
	}

	/** Comprueba la firma de un SPKAC y devuelve su clave p&uacute;blica. */
	static PublicKey spkacKey(final byte[] spkac) throws Exception {
		// Element 0 is the PublicKeyAndChallenge, whose own element 0 is the SubjectPublicKeyInfo;
		// element 2 is the signature bit string. Element 1, the algorithm identifier, is not read:
		// an RSA key and SHA256withRSA are assumed.
		final ASN1Sequence seq = ASN1Sequence.getInstance(spkac);
		final ASN1Sequence pkac = ASN1Sequence.getInstance(seq.getObjectAt(0));
		final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
			new X509EncodedKeySpec(pkac.getObjectAt(0).toASN1Primitive().getEncoded())
		);
		final Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(key);
		// The signature covers the DER encoding of the whole PublicKeyAndChallenge, challenge
		// included.
		sig.update(pkac.getEncoded());
		if (!sig.verify(DERBitString.getInstance(seq.getObjectAt(2)).getBytes())) {
			throw new IllegalStateException("SPKAC signature does not verify");
		}
		return key;
	}
}
