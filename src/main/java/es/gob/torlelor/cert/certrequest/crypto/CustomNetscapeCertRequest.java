package es.gob.torlelor.cert.certrequest.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * <p>
 * Class for dealing with Netscape Certificate Requests
 * </p>
 */
public class CustomNetscapeCertRequest extends ASN1Object {
    /**
     * The encoded form is SEQUENCE { SEQUENCE { public key info, IA5String challenge }, sigAlg,
     * BIT STRING signature }. The signature covers only the DER of the inner sequence.
     */
    private final AlgorithmIdentifier sigAlg;
    /**
     * This is assigned only by sign, so sign must run before the request is encoded.
     */
    private byte[] sigBits;
    private final String challenge;

    private final PublicKey pubkey;

    /**
     * Create a new Netscape Certificate Request
     *
     * @param challenge A challenge string
     * @param sigAlg Signature algorithm
     * @param pubkey The public key to enclose
     */
    public CustomNetscapeCertRequest(final String challenge,
    		                         final AlgorithmIdentifier sigAlg,
    		                         final PublicKey pubkey) {
        this.challenge = challenge;
        this.sigAlg    = sigAlg;
        this.pubkey    = pubkey;
    }

    /**
     * Signs the certificate request
     *
     * @param key The private key
     * @param provider The provider to use to sign the certificate
     */
    public void sign(final PrivateKey key, final Provider provider) throws NoSuchAlgorithmException,
    	                                                                   InvalidKeyException,
    	                                                                   SignatureException,
    	                                                                   InvalidKeySpecException,
    	                                                                   NoSuchProviderException {
    	// No explicit randomness is passed, so the Signature uses its provider's default source.
    	sign(key, null, provider);
    }

    /**
     * Signs the certificate request
     *
     * @param key The private key
     * @param random Random number source
     * @param provider The provider to use
     * @throws NoSuchProviderException Si no se encuentra el proveedor de seguridad.
     * @throws InvalidKeySpecException Si la clave proporcionada no es correcta.
     * @throws SignatureException Si surge algun problema durante la firma.
     * @throws InvalidKeyException Si surge algun problema con la clave.
     * @throws NoSuchAlgorithmException Si se requiere un algoritmo no soportado */
    private void sign(final PrivateKey key,
    		          final SecureRandom random,
    		          final Provider provider) throws NoSuchAlgorithmException,
    		                                          InvalidKeyException,
    		                                          SignatureException,
    		                                          InvalidKeySpecException,
    		                                          NoSuchProviderException {
    	final Signature sig;
    	if (provider != null) {
            sig = Signature.getInstance(sigAlg.getAlgorithm().getId(), provider);
    	}
    	else {
    		// The algorithm is looked up by its OID string. A null provider selects the
    		// BouncyCastle FIPS provider by name, so that provider must be registered or
    		// NoSuchProviderException follows.
    		sig = Signature.getInstance(sigAlg.getAlgorithm().getId(), BouncyCastleFipsProvider.PROVIDER_NAME);
    	}

        if (random != null) {
            sig.initSign(key, random);
        }
        else {
            sig.initSign(key);
        }

        final ASN1EncodableVector kp = new ASN1EncodableVector();
        kp.add(getKeySpec());
        kp.add(new DERIA5String(challenge));
        try {
            // These bytes must equal the inner sequence rebuilt in toASN1Primitive, with the same
            // key, same challenge and same order. Otherwise the signature in the encoded request
            // will not verify.
            sig.update(new DERSequence(kp).getEncoded("DER")); //$NON-NLS-1$
        }
        catch (final IOException e) {
        	throw new SignatureException(e);
        }
        this.sigBits = sig.sign();
    }

    /**
     * <p>Recupera la clave p&uacute;blica como objeto ASN.1 primitivo.</p>
     * @return KeySpec primitivo con la informaci&oacute;n de la clave
     * @throws InvalidKeySpecException Si se produce una excepci&oacute;n al recuperar el objeto primitivo */
	private ASN1Primitive getKeySpec() throws InvalidKeySpecException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
			// The key's encoding is re-read as ASN.1, so it is embedded as a structure rather than
			// wrapped as an octet string.
			baos.write(this.pubkey.getEncoded());
			try (ASN1InputStream ais = new ASN1InputStream(
					new ByteArrayInputStream(baos.toByteArray()));) {
				return ais.readObject();
			}
		} catch (IOException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	/**
     * <p>Devuelve el SPKAC en formato de estructura ASN.1.</p>
     * @return SPKAC en formato de estructura ASN.1. */
    @Override
    public ASN1Primitive toASN1Primitive() {
        final ASN1EncodableVector v = new ASN1EncodableVector();

        final ASN1EncodableVector kp = new ASN1EncodableVector();

        try {
        	kp.add(getKeySpec());
        } catch (Exception e) {
        	Logger.getLogger(CustomNetscapeCertRequest.class.getName())
        		.warning("Error anadiendo el KeySpec a la secuencia PKAC: " + e); //$NON-NLS-1$
        }

        kp.add(new DERIA5String(challenge));

        // This rebuilds the signed inner sequence; its contents and order must stay in step with
        // sign.
        v.add(new DERSequence(kp));
        v.add(this.sigAlg);
        v.add(new DERBitString(this.sigBits));

        return new DERSequence(v);
    }
}
