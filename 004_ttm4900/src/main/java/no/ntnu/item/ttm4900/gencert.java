package no.ntnu.item.ttm4900;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.DSAPrivateKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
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
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.openssl.PEMWriter;

/**
 * Issues a server certificate signed by the CA key read from ca_1024.crt and ca_1024.key. It
 * writes server.crt, server_crt.pem, server.key and server_key.pem to the working directory.
 */
public class gencert {

	static SecureRandom secureRandom;

	// Key options
	static final int strength = 1024;
	static final int certainty = 100;

	// Validity period of the certificate
	static final long validityPeriod = 3600000L; // = 1 hour
	/**
	 * 365 * 24 * 3600 * 1000 ms = 31536000000. This is the lifetime given to the issued
	 * certificate.
	 */
	static final long CAvalidityPeriod = 31536000000L; // = 1 year

	// Issuer X500 name
	static final X509Name issuerX509Name = new X509Name("dc=no,dc=ntnu,cn=ca");

	// Debugging
	static final boolean debug = true;

	public static void main(final String[] args) {

		try {

			Security.addProvider(new BouncyCastleProvider());

			secureRandom = new SecureRandom();

			// Retrieve CA certificate and key
			ASN1InputStream cIn = new ASN1InputStream(new FileInputStream("ca_1024.crt"));
			X509CertificateStructure caCert = X509CertificateStructure
					.getInstance(cIn.readObject());
			cIn.close();
			ASN1InputStream aIn = new ASN1InputStream(new FileInputStream("ca_1024.key"));
			// The key file holds one DER INTEGER, the private value x, with no domain parameters.
			// server.key below is written in the same form.
			final DERInteger caPrivKey = DERInteger.getInstance(aIn.readObject());
			aIn.close();

			// Retrieve all CA information needed to generate a certificate
			DERInteger caPubKey = (DERInteger) caCert.getSubjectPublicKeyInfo().getPublicKey();
			// p, q and g come from the CA certificate's public key algorithm parameters, at
			// positions 0, 1 and 2 in that order. The CA public key is expected to be a single
			// INTEGER (y).
			DERSequence caPQG = (DERSequence) caCert.getSubjectPublicKeyInfo().getAlgorithmId().getParameters();
			DERInteger caP = (DERInteger) caPQG.getObjectAt(0);
			DERInteger caQ = (DERInteger) caPQG.getObjectAt(1);
			DERInteger caG = (DERInteger) caPQG.getObjectAt(2);
			DSAPublicKeyParameters caPublicKey = new DSAPublicKeyParameters(caPubKey.getValue(),
					new DSAParameters(caP.getValue(), caQ.getValue(), caG.getValue()));
			DSAPrivateKeyParameters caPrivateKey = new DSAPrivateKeyParameters(caPrivKey.getValue(),
					new DSAParameters(caP.getValue(), caQ.getValue(), caG.getValue()));

			// Generate DSA key pair
			System.out.print("Generating key pair...");
			final DSAParametersGenerator dSAParametersGenerator = new DSAParametersGenerator();
			// Fresh domain parameters are generated here, so the server key does not share p, q
			// and g with the CA key. At 1024 bits this step can take noticeable time.
			dSAParametersGenerator.init(strength, certainty, secureRandom);
			final DSAKeyGenerationParameters dSAKeyGenerationParameters = new DSAKeyGenerationParameters(secureRandom,
					dSAParametersGenerator.generateParameters());
			final DSAKeyPairGenerator dSAKeyPairGenerator = new DSAKeyPairGenerator();
			dSAKeyPairGenerator.init(dSAKeyGenerationParameters);
			final AsymmetricCipherKeyPair asymmetricCipherKeyPair = dSAKeyPairGenerator.generateKeyPair();

			// Extract key parameters from the new key pair
			DSAPrivateKeyParameters dSAPrivateKeyParameters = (DSAPrivateKeyParameters) asymmetricCipherKeyPair
					.getPrivate();
			DSAPublicKeyParameters dSAPublicKeyParameters = (DSAPublicKeyParameters) asymmetricCipherKeyPair.getPublic();

			// DSA param to ASN1 constructor
			DERInteger[] dSAPQG = new DERInteger[] {
					new DERInteger(dSAPublicKeyParameters.getParameters().getP()),
					new DERInteger(dSAPublicKeyParameters.getParameters().getQ()),
					new DERInteger(dSAPublicKeyParameters.getParameters().getG()) };
			// This is the DSA public key algorithm OID, carrying the new key's own p, q and g as
			// parameters.
			AlgorithmIdentifier dSAParam = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10040.4.1"),
					new DERSequence(dSAPQG));

			SubjectPublicKeyInfo dSAPublicKeyInfo = new SubjectPublicKeyInfo(dSAParam,
					new DERInteger(dSAPublicKeyParameters.getY()));
			System.out.println("OK");

			// DSA signature algorithm sha1
			final DERObjectIdentifier signOID = new DERObjectIdentifier("1.2.840.10040.4.3");

			// Begin certificate data
			final Date date = new Date();
			final V3TBSCertificateGenerator tBSCertGen = new V3TBSCertificateGenerator();
			tBSCertGen.setIssuer(issuerX509Name);
			// Start and end may be set in either order, but both must be set before
			// generateTBSCertificate.
			tBSCertGen.setEndDate(new Time(new Date(date.getTime() + CAvalidityPeriod)));
			tBSCertGen.setStartDate(new Time(date));

			// Serial number
			tBSCertGen.setSerialNumber(new DERInteger(0));

			// CA params to ASN1 constructor
			DERInteger[] caDSAPQG = new DERInteger[] {
					new DERInteger(caPublicKey.getParameters().getP()),
					new DERInteger(caPublicKey.getParameters().getQ()),
					new DERInteger(caPublicKey.getParameters().getG()) };

			// The signature algorithm carries the CA's p, q and g, not the subject key's. The same
			// identifier goes into both the TBS data and the outer certificate.
			AlgorithmIdentifier dSASignAlgo = new AlgorithmIdentifier(signOID, new DERSequence(caDSAPQG));
			tBSCertGen.setSignature(dSASignAlgo);
			tBSCertGen.setSubject(new X509Name("dc=no,dc=ntnu,cn=server"));
			tBSCertGen.setSubjectPublicKeyInfo(dSAPublicKeyInfo);

			// Generate ASN1 object containing certificate data
			final TBSCertificateStructure tBSCert = tBSCertGen.generateTBSCertificate();

			// Construct a certificate sequence containing the DSA algorithm OID + params
			final ASN1EncodableVector v = new ASN1EncodableVector();
			// DSASigner signs a precomputed digest, so the DER encoding of the TBS data is hashed
			// with SHA-1 first. Any change to the TBS data after this point no longer matches the
			// signature.
			SHA1Digest sHA1Digest = new SHA1Digest();
			sHA1Digest.update(tBSCert.getEncoded(), 0, tBSCert.getEncoded().length);
			final byte[] hash = new byte[sHA1Digest.getDigestSize()];
			sHA1Digest.doFinal(hash, 0);

			// Initialize DSASigner and generate signature from SHA1 hash of TBSCert
			DSASigner dSASigner = new DSASigner();
			// true selects signing, and the CA private key makes the CA the signer.
			dSASigner.init(true, caPrivateKey);

			BigInteger[] signature = dSASigner.generateSignature(hash);
			// r and s become a SEQUENCE of two INTEGERs, which is then wrapped in the BIT STRING.
			final DERInteger[] signatureIntegers = new DERInteger[] { new DERInteger(signature[0]),
					new DERInteger(signature[1]) };
			final DERSequence signedDERSequence = new DERSequence(signatureIntegers);

			// Construct ASN1 object signed certificate data
			v.add(tBSCert);
			// The order tbs, algorithm, signature is the X.509 Certificate layout; any other order
			// fails to parse.
			v.add(dSASignAlgo);
			v.add(new DERBitString(signedDERSequence));

			// Construct the certificate data structure containing
			// all certificate fields
			X509CertificateStructure x509CertStruct = new X509CertificateStructure(new DERSequence(v));

			// Output certificate, readable by openssl x509 -inform DER -noout -text < file
			DEROutputStream outbytes = new DEROutputStream(new FileOutputStream("server.crt"));
			outbytes.writeObject(x509CertStruct);
			outbytes.close();

			// Output certificate in PEM format
			PEMWriter pemWriter = new PEMWriter(new FileWriter("server_crt.pem"));
			pemWriter.writeObject(new X509CertificateObject(x509CertStruct));
			pemWriter.close();

			// Output private key on DER format
			DEROutputStream outbytesKey = new DEROutputStream(new FileOutputStream("server.key"));
			// Only x is stored. Using this key later needs p, q and g from server.crt.
			outbytesKey.writeObject(new DERInteger(dSAPrivateKeyParameters.getX()));
			outbytesKey.close();

			// Output private key on PEM format
			PrivateKey keyField = KeyFactory.getInstance("DSA").generatePrivate(
					new DSAPrivateKeySpec(dSAPrivateKeyParameters.getX(), dSAPrivateKeyParameters.getParameters().getP(),
							dSAPrivateKeyParameters.getParameters().getQ(),
							dSAPrivateKeyParameters.getParameters().getG()));
			pemWriter = new PEMWriter(new FileWriter("server_key.pem"));
			pemWriter.writeObject(keyField);
			pemWriter.close();

		} catch (final Exception ex) {
			// Any failure only prints the trace, and files already written stay on disk.
			ex.printStackTrace();
		}
	}

}
