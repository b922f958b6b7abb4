/*
 * Creates a fresh RSA key pair and a self-signed X.509 v3 certificate for it, then writes both to
 * disk. The key pair is built first, and its public half is wrapped into a SubjectPublicKeyInfo. A
 * TBS certificate is then assembled with the same name as issuer and subject. The encoded TBS
 * certificate is signed with the new private key, and the TBS structure, algorithm identifier and
 * signature bit string are joined into the final certificate. Outputs go to ca_rsa_768.crt in DER,
 * and to ca_rsa_768_crt.pem and ca_rsa_768_key.pem in PEM.
 */
package no.ntnu.item.ttm4900;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.openssl.PEMWriter;

public class gencert_rsa {

	static SecureRandom secureRandom;

	// Key options
	static final int strength = 768;
	static final int certainty = 100;

	// Validity period of the certificate
	static final long validityPeriod = 3600000L; // = 1 hour
	/**
	 * 31,536,000,000 ms is 365 × 24 × 3600 × 1000, so this is 365 days, added to the start time to
	 * give the end date.
	 */
	static final long CAvalidityPeriod = 31536000000L; // = 1 year

	// Issuer and subject X500 name
	static final X509Name issuerX509Name = new X509Name("dc=no,dc=ntnu,cn=ca");

	// Debugging
	static final boolean debug = true;

	public static void main(final String[] args) {

		try {

			Security.addProvider(new BouncyCastleProvider());

			secureRandom = new SecureRandom();

			// Generate RSA key pair
			System.out.print("Generating key pair...");
			// Public exponent 65537 with a 768-bit modulus; certainty is the primality-test
			// confidence used when the generator picks p and q.
			final RSAKeyGenerationParameters rsaKeyGenParams = new RSAKeyGenerationParameters(
					new BigInteger("65537"), secureRandom, strength, certainty);
			final RSAKeyPairGenerator rsaKeyPairGenerator = new RSAKeyPairGenerator();
			rsaKeyPairGenerator.init(rsaKeyGenParams);
			final AsymmetricCipherKeyPair asymmetricCipherKeyPair = rsaKeyPairGenerator.generateKeyPair();
			
			// Extract key parameters from the new key pair
			RSAPrivateCrtKeyParameters rsaPrivKeyParams = (RSAPrivateCrtKeyParameters) asymmetricCipherKeyPair
					.getPrivate();
			RSAKeyParameters rsaPubKeyParams = (RSAKeyParameters) asymmetricCipherKeyPair
					.getPublic();

			// RSA key to ASN1 constructor
			DERInteger[] rsaPubKey = new DERInteger[] { new DERInteger(rsaPubKeyParams.getModulus()),
					new DERInteger(rsaPubKeyParams.getExponent()) };
			// SEQUENCE { modulus, exponent } is the RSAPublicKey layout, so n must come before e.
			DERSequence rsaKey = new DERSequence(rsaPubKey);

			if (debug)
				System.out.println(strength + " bit n: " + rsaPubKeyParams.getModulus().toString());
			if (debug)
				System.out.println("Exponent e: " + rsaPubKeyParams.getExponent().toString());
			
			// Generate subject public key info
			AlgorithmIdentifier rsaParam = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.1"),
					new DERNull());
			// The rsaEncryption identifier carries NULL parameters, and the constructor
			// DER-encodes rsaKey into the subjectPublicKey bit string.
			SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(rsaParam, rsaKey);

			System.out.println("OK");

			// SHA1 with RSA signature algorithm
			final DERObjectIdentifier sha1RsaObjectIdentifier = new DERObjectIdentifier("1.2.840.113549.1.1.5");

			// Begin certificate data
			final Date date = new Date();
			final V3TBSCertificateGenerator tBSCertGen = new V3TBSCertificateGenerator();
			tBSCertGen.setIssuer(issuerX509Name);
			// Start and end are both taken from the single date captured above, so the validity
			// span is exactly 365 days.
			tBSCertGen.setEndDate(new Time(new Date(date.getTime() + CAvalidityPeriod)));
			tBSCertGen.setStartDate(new Time(date));
			tBSCertGen.setSerialNumber(new DERInteger(0));
			// This same identifier goes into the TBS signature field here and into the outer
			// certificate below, since X.509 requires the two to be equal.
			AlgorithmIdentifier rsaSignAlgo = new AlgorithmIdentifier(sha1RsaObjectIdentifier, new DERNull());
			tBSCertGen.setSignature(rsaSignAlgo);
			// Issuer and subject are the same name, and the signature below is made with the key's
			// own private half, so the certificate is self-signed.
			tBSCertGen.setSubject(issuerX509Name);
			tBSCertGen.setSubjectPublicKeyInfo(subjectPublicKeyInfo);

			// Generate ASN1 object containing certificate data
			final TBSCertificateStructure tBSCert = tBSCertGen.generateTBSCertificate();

			// Hash certificate and encode the hash using the private key

			// Construct a certificate sequence containing the sha1rsa algorithm OID
			final ASN1EncodableVector v = new ASN1EncodableVector();

			// Signs with RSA-PSS: SHA-1 hashes the data and drives the mask, and the third
			// argument is the salt length, 20 bytes, the size of a SHA-1 digest.
			PSSSigner pSSSigner = new PSSSigner(new RSAEngine(), new SHA1Digest(), 20 /* hLen of SHA1 */);
			pSSSigner.init(true, rsaPrivKeyParams);
			// The DER encoding of the TBS certificate is what gets signed; getEncoded is called
			// once for the bytes and once more for their length.
			pSSSigner.update(tBSCert.getEncoded(), 0, tBSCert.getEncoded().length);
			final byte[] signature = pSSSigner.generateSignature();

			// The raw signature bytes fill the bit string with no unused bits.
			DERBitString derbs = new DERBitString(signature);

			// Construct ASN1 object signed certificate data
			v.add(tBSCert);
			// The certificate is SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue },
			// so these three adds must stay in this order.
			v.add(rsaSignAlgo);
			v.add(derbs);

			// Construct the certificate data structure containing
			// all certificate fields
			X509CertificateStructure x509CertStruct = new X509CertificateStructure(new DERSequence(v));

			// Output certificate, readable by openssl x509 -inform DER -noout -text < file
			DEROutputStream outbytes = new DEROutputStream(new FileOutputStream("ca_rsa_" + strength + ".crt"));
			outbytes.writeObject(x509CertStruct);
			outbytes.close();

			// Output certificate in PEM format
			PEMWriter pemWriter = new PEMWriter(
					new FileWriter("ca_rsa_" + strength + "_crt.pem"));
			pemWriter.writeObject(new X509CertificateObject(x509CertStruct));
			pemWriter.close();

			// Output private key on PEM format
			PrivateKey keyField = KeyFactory.getInstance("RSA").generatePrivate(
					new RSAPrivateCrtKeySpec(rsaPrivKeyParams.getModulus(), rsaPrivKeyParams.getPublicExponent(),
							rsaPrivKeyParams.getExponent(), rsaPrivKeyParams.getP(),
							rsaPrivKeyParams.getQ(), rsaPrivKeyParams.getDP(), rsaPrivKeyParams.getDQ(),
							rsaPrivKeyParams.getQInv()));
			// The CRT components are turned into a JCA PrivateKey so that PEMWriter can write it
			// as a PEM private key.
			pemWriter = new PEMWriter(new FileWriter("ca_rsa_" + strength + "_key.pem"));
			pemWriter.writeObject(keyField);
			pemWriter.close();

		} catch (final Exception ex) {
			// Any failure is only printed, and files written before it stay on disk.
			ex.printStackTrace();
		}
	}

}
