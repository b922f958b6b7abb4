/*
 * Runs a command-line client that gets an X.509 certificate from a CMP server over HTTP and can
 * then renew it on a timer. Settings come from a properties file, and the user id and password
 * come from the arguments. main generates an RSA or DSA key pair and sends a certification request
 * carrying H(P)^(2Ra) mod p. It derives an AES key from the server's reply to decrypt the issued
 * certificate and, when no local copy exists, the CA certificate. Both signatures are checked
 * through checkSignature, and the certificate and key are written as PEM and DER. Renewal rounds
 * sign each request with the current key and swap keys only after the returned certificate passes
 * the same checks.
 */
package no.ntnu.item.ttm4900;

import com.novosec.pkix.asn1.cmp.PKIBody;
import com.novosec.pkix.asn1.cmp.PKIHeader;
import com.novosec.pkix.asn1.cmp.PKIMessage;
import com.novosec.pkix.asn1.crmf.CertReqMessages;
import com.novosec.pkix.asn1.crmf.CertReqMsg;
import com.novosec.pkix.asn1.crmf.CertRequest;
import com.novosec.pkix.asn1.crmf.CertTemplate;
import com.novosec.pkix.asn1.crmf.POPOPrivKey;
import com.novosec.pkix.asn1.crmf.ProofOfPossession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.openssl.PEMWriter;

class client {

	/**
	 * Created in main once the provider is registered; it feeds key and parameter generation, the
	 * STS exponent, request ids and nonces.
	 */
	static SecureRandom secureRandom;

	static final String propertiesFile = "client.properties";
	/**
	 * Primality certainty passed to both the RSA key generator and the DSA parameter generator.
	 */
	static final int certainty = 100;
	/**
	 * Each flag starts false and is set in main only when its property equals "true", ignoring
	 * case; debug is also read by checkSignature.
	 */
	static boolean debug = false;
	static boolean timing = false;
	static boolean generateDSAParameters = false;
	static boolean generateRSAParameters = false;
	static boolean renewCertificate = false;
	static boolean rsa = false;

	/**
	 * ZERO and ONE reject degenerate exchange values; TWO is the squaring exponent and the factor
	 * applied to Ra.
	 */
	static BigInteger ZERO = BigInteger.valueOf(0);
	static BigInteger ONE = BigInteger.valueOf(1);
	static BigInteger TWO = BigInteger.valueOf(2);

	/**
	 * DSA domain values loaded for the configured strength; they are used only when
	 * generateDSAParameters is false.
	 */
	static BigInteger DSAP, DSAQ, DSAG;
	/**
	 * Decimal string of the prime p for the password-based exchange, picked by modulusLength.
	 */
	static String modulus;

	public static void main(String[] args) {
		try {

			// No property has a default. A missing numeric key makes the parse throw
			// NumberFormatException, and a missing flag key makes equalsIgnoreCase throw
			// NullPointerException. Both end in the outer catch, which only prints the trace.
			Properties prop = new Properties();
			FileInputStream propIn = new FileInputStream(propertiesFile);
			prop.load(propIn);
			propIn.close();
			String serverUrl = prop.getProperty("serverUrl");
			int MODULUS_LENGTH = Integer.parseInt(prop
					.getProperty("modulusLength"));
			int randLength = Integer
					.parseInt(prop.getProperty("randLength"));
			int strength = Integer.parseInt(prop.getProperty("strength"));
			String CERTFILE = prop.getProperty("certfile");
			String KEYFILE = prop.getProperty("keyfile");
			String PEMCERTFILE = prop.getProperty("pemcertfile");
			String PEMKEYFILE = prop.getProperty("pemkeyfile");
			String messageFile = prop.getProperty("messageFile");
			String CA_CERTFILE = prop.getProperty("CAcertfile");
			String domain = prop.getProperty("domain");
			String dbg = prop.getProperty("debug");
			String tim = prop.getProperty("timing");
			String rsaProp = prop.getProperty("rsa");
			String generateDSAProp = prop.getProperty("generateDSAParameters");
			String generateRSAProp = prop.getProperty("generateRSAParameters");
			String renewProp = prop.getProperty("renewCertificate");
			long renewInterval = Long.parseLong(prop.getProperty("renewInterval"));
			int renewTimes = Integer.parseInt(prop.getProperty("renewTimes"));
			// Only 2048 and 1024 match exactly; any other length, for example 1536, falls through
			// to the 768-bit prime.
			if (MODULUS_LENGTH == 2048)
				modulus = prop.getProperty("2048modulus");
			else if (MODULUS_LENGTH == 1024)
				modulus = prop.getProperty("1024modulus");
			else
				modulus = prop.getProperty("768modulus");
			// strength chooses the stored DSA triple the same way, but it is also the RSA key size
			// and the size for generated DSA parameters. So 1536 gives 1536-bit RSA keys but
			// 768-bit stored DSA values.
			if (strength == 2048) {
				DSAP = new BigInteger(prop.getProperty("2048p"));
				DSAQ = new BigInteger(prop.getProperty("2048q"));
				DSAG = new BigInteger(prop.getProperty("2048g"));
			} else if (strength == 1024) {
				DSAP = new BigInteger(prop.getProperty("1024p"));
				DSAQ = new BigInteger(prop.getProperty("1024q"));
				DSAG = new BigInteger(prop.getProperty("1024g"));
			} else {
				DSAP = new BigInteger(prop.getProperty("768p"));
				DSAQ = new BigInteger(prop.getProperty("768q"));
				DSAG = new BigInteger(prop.getProperty("768g"));
			}

			// Any value other than "true", such as "yes" or "1", leaves the flag false.
			if (dbg.equalsIgnoreCase("true"))
				debug = true;
			if (tim.equalsIgnoreCase("true"))
				timing = true;
			if (generateDSAProp.equalsIgnoreCase("true"))
				generateDSAParameters = true;
			if (generateRSAProp.equalsIgnoreCase("true"))
				generateRSAParameters = true;
			if (renewProp.equalsIgnoreCase("true"))
				renewCertificate = true;
			if (rsaProp.equalsIgnoreCase("true"))
				rsa = true;

			// Both are overwritten before each measured step and only printed when timing is true.
			Date start = new Date(); // used for timing
			Date end = new Date(); // used for timing

			BouncyCastleProvider bcProvider = new BouncyCastleProvider();
			// The provider object is kept because the AES cipher is requested from this instance
			// directly further down.
			Security.addProvider(bcProvider);
			secureRandom = new SecureRandom();

			// Initialize Variables used for STS
			// Default values used if no arguments were given at startup
			String uid = args.length > 0 ? args[0] : "test";
			// With no arguments, both the user id and the password default to test.
			String password = args.length > 1 ? args[1] : "test";
			// Both sides hash the same ASCII password with SHA-1 and use H(P)^2 mod p as the
			// exchange base, so a different password yields a different key and the decryption
			// below fails.
			BigInteger p = new BigInteger(modulus);
			SHA1Digest sha = new SHA1Digest();
			byte[] bytes = password.getBytes("US-ASCII");
			sha.update(bytes, 0, bytes.length);
			byte[] result = new byte[sha.getDigestSize()];
			sha.doFinal(result, 0);
			// The signum argument 1 keeps the 20-byte digest non-negative even when its first byte
			// is 0x80 or higher.
			BigInteger hp = new BigInteger(1, result);
			if (debug)
				System.out.println("H(P) = " + hp.toString());
			if (debug)
				System.out.println("H(P)^2 = "
						+ hp.modPow(TWO, p).toString());// used for STS

			// Declared outside the branches because the renewal loop reuses kpg and RSAkpg with
			// the parameters they are initialised with here.
			DSAKeyPairGenerator kpg = new DSAKeyPairGenerator();
			byte[] certData = null; // certificate data
			DSAKeyGenerationParameters keyParams = null;
			DSAParametersGenerator paramGen = null;
			DSAPrivateKeyParameters DSAprivKey = null;
			DSAPublicKeyParameters DSApubKey = null;
			DERInteger DSAparams[] = new DERInteger[3];

			RSAKeyGenerationParameters RSAkeyParams = null;
			RSAKeyPairGenerator RSAkpg = null;
			AsymmetricCipherKeyPair keyPair = null;
			RSAPrivateCrtKeyParameters RSAprivKey = null;
			RSAKeyParameters RSApubKey = null;
			DERInteger RSAparams[] = new DERInteger[2];
			DERSequence RSApubKeySequence = null;

			// These two signers are handed to every checkSignature call, which re-initialises them
			// for verification; rsaSigner is PSS with SHA-1 and a 20-byte salt.
			DSASigner signer = new DSASigner();
			PSSSigner rsaSigner = new PSSSigner(new RSAEngine(),
					new SHA1Digest(), 20);
			AlgorithmIdentifier algId = null, sigAlgId = null;
			SubjectPublicKeyInfo subjectPubKeyInfo = null;

			if (rsa == true) { // calculate public key
				if (debug)
					System.out.print("Generating RSA key pair...");
				if (timing)
					start = new Date();
				// Public exponent 65537 with a key size of strength bits.
				RSAkeyParams = new RSAKeyGenerationParameters(
						new BigInteger("65537"), secureRandom, strength,
						certainty);
				RSAkpg = new RSAKeyPairGenerator();
				RSAkpg.init(RSAkeyParams);
				keyPair = RSAkpg.generateKeyPair();
				if (timing)
					end = new java.util.Date();
				if (debug)
					System.out.println("OK");
				if (timing)
					System.out.println("RSA key generation took "
							+ (end.getTime() - start.getTime())
							+ " milliseconds.");
				// The public key is encoded as a SEQUENCE of modulus then exponent. The
				// certificate checks and checkSignature read index 0 as the modulus and index 1 as
				// the exponent.
				RSAprivKey = (RSAPrivateCrtKeyParameters) keyPair.getPrivate();
				RSApubKey = (RSAKeyParameters) keyPair.getPublic();
				RSAparams[0] = new DERInteger(RSApubKey.getModulus());
				RSAparams[1] = new DERInteger(RSApubKey.getExponent());
				RSApubKeySequence = new DERSequence(RSAparams);
				// These are the standard rsaEncryption and sha1WithRSAEncryption OIDs with NULL
				// parameters. checkSignature takes its RSA path only for the second one.
				algId = new AlgorithmIdentifier(new DERObjectIdentifier(
						"1.2.840.113549.1.1.1"), new DERNull());
				sigAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(
						"1.2.840.113549.1.1.5"), new DERNull());
				subjectPubKeyInfo = new SubjectPublicKeyInfo(algId,
						RSApubKeySequence);

			} else {
				// Either fresh parameters of strength bits are generated, which can take long at
				// large sizes, or the stored triple is used.
				if (generateDSAParameters) {
					if (debug)
						System.out.print("Generating DSA parameters...");
					if (timing)
						start = new java.util.Date();
					paramGen = new DSAParametersGenerator();
					paramGen.init(strength, certainty, secureRandom);
					keyParams = new DSAKeyGenerationParameters(secureRandom,
							paramGen.generateParameters());
					if (timing)
						end = new java.util.Date();
					if (debug)
						System.out.println("OK");
					if (timing)
						System.out.println("DSA parameter generation took "
								+ (end.getTime() - start.getTime())
								+ " milliseconds.");
					if (debug)
						System.out.println(strength + "-bit P: "
								+ keyParams.getParameters().getP().toString());
					if (debug)
						System.out.println("Q: "
								+ keyParams.getParameters().getQ().toString());
					if (debug)
						System.out.println("G: "
								+ keyParams.getParameters().getG().toString());
				} else {
					keyParams = new DSAKeyGenerationParameters(secureRandom,
							new DSAParameters(DSAP, DSAQ, DSAG));
				}

				if (debug)
					System.out.print("Generating DSA key pair...");
				if (timing)
					start = new java.util.Date();
				// kpg stays initialised with these parameters, so every renewed DSA key shares the
				// same p, q and g.
				kpg.init(keyParams);
				keyPair = kpg.generateKeyPair();
				if (timing)
					end = new java.util.Date();
				DSAprivKey = (DSAPrivateKeyParameters) keyPair.getPrivate();
				DSApubKey = (DSAPublicKeyParameters) keyPair.getPublic();
				if (debug)
					System.out.println("OK");
				if (timing)
					System.out.println("DSA key generation took "
							+ (end.getTime() - start.getTime())
							+ " milliseconds.");

				// p, q and g become the parameters of both the key and signature algorithm
				// identifiers. checkSignature reads them back from the signer's key identifier at
				// indexes 0, 1 and 2, while the key itself is just the INTEGER y.
				DSAparams[0] = new DERInteger(DSApubKey.getParameters().getP());
				DSAparams[1] = new DERInteger(DSApubKey.getParameters().getQ());
				DSAparams[2] = new DERInteger(DSApubKey.getParameters().getG());
				algId = new AlgorithmIdentifier(new DERObjectIdentifier(
						"1.2.840.10040.4.1"), new DERSequence(DSAparams));
				sigAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(
						"1.2.840.10040.4.3"), new DERSequence(DSAparams));
				subjectPubKeyInfo = new SubjectPublicKeyInfo(algId,
						new DERInteger(DSApubKey.getY()));
			}

			// Initiate STS
			BigInteger Ra = new BigInteger(randLength, secureRandom);
			// Ra has randLength random bits, and the value sent is H(P)^(2*Ra) mod p. For example,
			// with p = 23, H(P) = 5 and Ra = 3, this gives 5^6 mod 23 = 8.
			BigInteger gra = hp.modPow(Ra.multiply(TWO), p);
			if (debug)
				System.out.println("H(P)^(2RA) = " + gra.toString());

			// Set subject name
			X509Name sub = new X509Name(domain + ",uid=" + uid);

			// The subject is the domain string followed by uid and the user id; every returned
			// certificate is compared against this same string. The version field is zero-based,
			// hence 2.
			CertTemplate tempCert = new CertTemplate();
			tempCert.setVersion(new DERInteger(2)); // version 3
			tempCert.setSubject(sub);
			tempCert.setPublicKey(subjectPubKeyInfo);
			// The certificate request id is a fresh 128-bit random number.
			CertRequest certReq = new CertRequest(new DERInteger(new BigInteger(
					128, secureRandom)), tempCert);
			// CRMF proof of possession by key encipherment (choice 2) with subsequentMessage
			// (choice 1) value 0, meaning the certificate comes back encrypted, which is what the
			// decryption below expects.
			POPOPrivKey popoPrivKey = new POPOPrivKey(new DERInteger(0), 1);
			ProofOfPossession popo = new ProofOfPossession(popoPrivKey, 2);
			CertReqMsg crMsg = new CertReqMsg(certReq);
			crMsg.setPop(popo);
			CertReqMessages crMsgs = new CertReqMessages(crMsg);

			// The header names the fixed CA as recipient and uses senderKID to carry the STS value
			// instead of a key identifier. It also holds a 128-bit nonce and the current time.
			BigInteger senderNonce = new BigInteger(128, secureRandom);
			// New PKI header
			PKIHeader header = new PKIHeader(new DERInteger(1),
					new GeneralName(sub), new GeneralName(new X509Name(
							"dc=no,dc=ntnu,cn=ca")));
			header.setSenderKID(new DEROctetString(gra.toByteArray())); // g^R_A
			header.setMessageTime(new DERGeneralizedTime(new Date()));
			header.setSenderNonce(new DEROctetString(senderNonce.toByteArray()));
			// Body choice 2 is a CMP certification request, and the reply is read as a
			// certification response.
			PKIBody body = new PKIBody(crMsgs, 2);
			PKIMessage message = new PKIMessage(header, body);

			// The exact DER request is saved to messageFile before sending, and every renewal
			// round overwrites it.
			DEROutputStream derOut = new DEROutputStream(new FileOutputStream(
					messageFile));
			derOut.writeObject(message);
			derOut.close();

			// One HTTP exchange per connection: the DER request is the body, and the DER reply is
			// read back from the same connection. The properties and the output flag must be set
			// before connect.
			URL url = new URL(serverUrl);
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("Content-Type", "application/pkixcmp");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			DEROutputStream out = new DEROutputStream(conn.getOutputStream());
			out.writeObject(message);
			out.close();

			ASN1InputStream in = new ASN1InputStream(conn.getInputStream());
			PKIMessage respMessage = PKIMessage.getInstance(in.readObject());
			in.close();
			// The server's value returns in the same senderKID field. The octets are read as two's
			// complement, which round-trips with toByteArray on a positive value. A zero is
			// refused.
			BigInteger grb = new BigInteger(respMessage.getHeader()
					.getSenderKID().getOctets());
			if (grb.compareTo(ZERO) == 0) {
				throw new Exception("g^R_B is 0, exiting.");
			}
			if (debug)
				System.out.println("H(P)^(2RB) = " + grb.toString());

			// K = (H(P)^(2Rb))^(2Ra) mod p. Continuing the example with Rb = 2, the server sends
			// 5^4 mod 23 = 4, and K = 4^6 mod 23 = 2, which equals 5^24 mod 23.
			BigInteger K = grb.modPow(Ra.multiply(TWO), p);
			if (debug)
				System.out.println("H(P)^(4RA*RB) = " + K.toString());

			// A K of 1 is rejected as a degenerate result before any key is derived from it.
			if (K.compareTo(ONE) == 0) {
				throw new Exception("K is 1, exiting.");
			}

			// The AES-128 key is the first 16 of the 20 SHA-1 bytes of K's two's-complement
			// encoding, so the server has to hash the same byte form.
			sha = new SHA1Digest();
			sha.update(K.toByteArray(), 0, K.toByteArray().length);
			result = new byte[sha.getDigestSize()];
			sha.doFinal(result, 0);
			SecretKeySpec key = new SecretKeySpec(result, 0, 16, "AES");

			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding",
					bcProvider);

			// CMP provides no specific subfield for the IV of an encrypted
			// cert, so the encSymmKey field is used for it.
			byte[] initVector = respMessage.getBody().getCp().getResponse(0)
					.getCertifiedKeyPair().getCertOrEncCert()
					.getEncryptedCert().getEncSymmKey().getBytes();
			// The first response entry is the client's own certificate, decrypted with AES-CBC and
			// PKCS7 padding. A key mismatch typically appears here as a padding exception.
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initVector));
			certData = c.doFinal(respMessage.getBody().getCp().getResponse(0)
					.getCertifiedKeyPair().getCertOrEncCert()
					.getEncryptedCert().getEncValue().getBytes());

			ASN1InputStream dIn = new ASN1InputStream(certData);
			X509CertificateStructure cer = X509CertificateStructure
					.getInstance(dIn.readObject());

			// A CA certificate already in CA_CERTFILE takes precedence. Any failure reading it,
			// including a missing file, falls back to the second response entry, decrypted the
			// same way. This fallback copy is never written to disk.
			X509CertificateStructure CACert;
			try {
				// Check if we already have a CA root certificate
				ASN1InputStream caIn = new ASN1InputStream(new FileInputStream(
						CA_CERTFILE));
				CACert = X509CertificateStructure.getInstance(caIn.readObject());
				caIn.close();
			} catch (Exception ex) {

				if (debug)
					System.out
							.println("Using encrypted CA root certificate" + "from Certification Response.");
				// IV again taken from the encSymmKey field
				initVector = respMessage.getBody().getCp().getResponse(1)
						.getCertifiedKeyPair().getCertOrEncCert()
						.getEncryptedCert().getEncSymmKey().getBytes();
				c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initVector));
				certData = c.doFinal(respMessage.getBody().getCp().getResponse(1)
						.getCertifiedKeyPair().getCertOrEncCert()
						.getEncryptedCert().getEncValue().getBytes());

				dIn = new ASN1InputStream(certData);
				CACert = X509CertificateStructure.getInstance(dIn.readObject());
			}

			// The CA certificate must verify under its own key before it is used to check the
			// issued one. Either failure throws before any file is written.
			if (checkSignature(rsaSigner, signer, CACert,
					CACert.getSignature().getBytes(), CACert
							.getTBSCertificate().getEncoded(), CACert
							.getSignatureAlgorithm()) == true) {
				if (debug)
					System.out.println("CA self-signature verified!");
			} else {
				if (debug)
					System.out.println("CA self-signature verification FAILED!");
				throw new Exception("CA self-signature invalid.");
			}

			if (checkSignature(rsaSigner, signer, CACert,
					cer.getSignature().getBytes(), cer.getTBSCertificate()
							.getEncoded(), cer.getSignatureAlgorithm()) == true) {
				if (debug)
					System.out.println("CA signature verified!");
			} else {
				if (debug)
					System.out.println("CA signature verification FAILED!");
				throw new Exception("CA signature invalid.");
			}

			// The issued certificate must carry the requested subject and the generated public
			// key: the RSA modulus at index 0 of the key SEQUENCE, or the DSA y value.
			if (rsa == true) {
				if (cer.getSubject().toString().equals(sub.toString())
						&& ((DERInteger) ((DERSequence) cer
								.getSubjectPublicKeyInfo().getPublicKey())
								.getObjectAt(0)).getValue().compareTo(
								RSApubKey.getModulus()) == 0) {
					if (debug)
						System.out
								.println("Certificate contains correct RSA public key and name.");
				} else {
					throw new Exception("Certificate has invalid data!");
				}
			} else {
				if (cer.getSubject().toString().equals(sub.toString())
						&& ((DERInteger) cer.getSubjectPublicKeyInfo()
								.getPublicKey()).getValue().compareTo(
								DSApubKey.getY()) == 0) {
					if (debug)
						System.out
								.println("Certificate contains correct DSA public key and name.");
				} else {
					throw new Exception("Certificate has invalid data!");
				}
			}

			// Write certificate to file
			PEMWriter pemCertWrt = new PEMWriter(new FileWriter(PEMCERTFILE)); // PEM encoded file.
			// The certificate is stored twice, as PEM text and as raw DER, and both files are
			// replaced on every run.
			pemCertWrt.writeObject(new X509CertificateObject(cer));
			pemCertWrt.close();
			DEROutputStream derCertOut = new DEROutputStream(
					new FileOutputStream(CERTFILE));
			derCertOut.writeObject(cer);
			derCertOut.close();

			// Write key to file
			KeyFactory keyFactory;
			PrivateKey privKey;
			// The Bouncy Castle key parameters are rebuilt as a JCA PrivateKey so PEMWriter can
			// encode them. keyFactory is reused by the renewal loop for the same algorithm.
			if (rsa == true) {
				keyFactory = KeyFactory.getInstance("RSA");
				privKey = keyFactory
						.generatePrivate(new RSAPrivateCrtKeySpec(RSAprivKey
								.getModulus(), RSAprivKey
								.getPublicExponent(), RSAprivKey
								.getExponent(), RSAprivKey.getP(), RSAprivKey
								.getQ(), RSAprivKey.getDP(), RSAprivKey.getDQ(),
								RSAprivKey.getQInv()));
			} else {
				keyFactory = KeyFactory.getInstance("DSA");
				privKey = keyFactory.generatePrivate(new DSAPrivateKeySpec(
						DSAprivKey.getX(), DSAprivKey.getParameters().getP(),
						DSAprivKey.getParameters().getQ(), DSAprivKey
								.getParameters().getG()));
				// For DSA only, the bare private value x is also saved as a DER INTEGER to
				// KEYFILE; the RSA path does not write KEYFILE.
				DEROutputStream derKeyOut = new DEROutputStream(
						new FileOutputStream(KEYFILE));
				derKeyOut.writeObject(new DERInteger(DSAprivKey.getX()));
				derKeyOut.close();
			}

			PEMWriter pemKeyWrt = new PEMWriter(new FileWriter(PEMKEYFILE));
			pemKeyWrt.writeObject(privKey);
			pemKeyWrt.close();

			// Renewal reuses the generators, algorithm identifiers, URL, subject and CA
			// certificate from the initial enrolment.
			if (renewCertificate) {
				BigInteger signature[];
				DERInteger DSA_sig[] = new DERInteger[2];

				DSAPrivateKeyParameters RenewDSAprivKey = null;
				DSAPublicKeyParameters RenewDSApubKey = null;
				RSAPrivateCrtKeyParameters RenewRSAprivKey = null;
				RSAKeyParameters RenewRSApubKey = null;

				// Runs renewTimes rounds, each after sleeping renewInterval milliseconds; zero or
				// a negative count means no renewal.
				for (int n = 1; n <= renewTimes; n++) {

					Thread.sleep(renewInterval); // Sleep for renewal interval milliseconds

					if (debug)
						System.out.println("Renewing certificate...");
					if (rsa == true) {
						if (debug)
							System.out.print("Generating RSA key pair...");
						if (timing)
							start = new java.util.Date();
						// RSAkpg still holds the first parameters, so each new RSA key keeps the
						// key size and exponent 65537.
						keyPair = RSAkpg.generateKeyPair();
						if (timing)
							end = new java.util.Date();
						if (debug)
							System.out.println("OK");
						if (timing)
							System.out.println("RSA key generation took "
									+ (end.getTime() - start.getTime())
									+ " milliseconds.");
						RenewRSAprivKey = (RSAPrivateCrtKeyParameters) keyPair
								.getPrivate();
						RenewRSApubKey = (RSAKeyParameters) keyPair.getPublic();
						RSAparams[0] = new DERInteger(RenewRSApubKey
								.getModulus());
						RSAparams[1] = new DERInteger(RenewRSApubKey
								.getExponent());
						RSApubKeySequence = new DERSequence(RSAparams);
						subjectPubKeyInfo = new SubjectPublicKeyInfo(algId,
								RSApubKeySequence);

					} else {
						if (debug)
							System.out.print("Generating key pair...");
						if (timing)
							start = new java.util.Date();
						keyPair = kpg.generateKeyPair();
						if (timing)
							end = new java.util.Date();
						RenewDSAprivKey = (DSAPrivateKeyParameters) keyPair
								.getPrivate();
						RenewDSApubKey = (DSAPublicKeyParameters) keyPair
								.getPublic();
						if (debug)
							System.out.println("OK");
						if (timing)
							System.out.println("Key generation took "
									+ (end.getTime() - start.getTime())
									+ " milliseconds.");

						DSAparams[0] = new DERInteger(RenewDSApubKey
								.getParameters().getP());
						DSAparams[1] = new DERInteger(RenewDSApubKey
								.getParameters().getQ());
						DSAparams[2] = new DERInteger(RenewDSApubKey
								.getParameters().getG());
						// The request reuses algId from the first request, whose p, q and g still
						// describe the new key because kpg was never re-initialised.
						subjectPubKeyInfo = new SubjectPublicKeyInfo(algId,
								new DERInteger(RenewDSApubKey.getY()));
					}
					// Set subject name
					tempCert = new CertTemplate();
					tempCert.setVersion(new DERInteger(2)); // version 3
					tempCert.setSubject(new X509Name(domain + ",uid=" + uid));
					tempCert.setPublicKey(subjectPubKeyInfo);
					certReq = new CertRequest(new DERInteger(new BigInteger(
							128, secureRandom)), tempCert);
					crMsg = new CertReqMsg(certReq);
					crMsgs = new CertReqMessages(crMsg);

					// Unlike the first request, there is no STS value and no proof of possession.
					// Instead, the message is protected with sigAlgId and carries the current
					// certificate as an extra certificate.
					senderNonce = new BigInteger(128, secureRandom);
					// New PKI header
					header = new PKIHeader(new DERInteger(1),
							new GeneralName(new X509Name(domain + ",cn=" + uid)),
							new GeneralName(new X509Name("dc=no,dc=ntnu,cn=ca")));
					header.setMessageTime(new DERGeneralizedTime(new Date()));
					header.setSenderNonce(new DEROctetString(senderNonce
							.toByteArray()));
					header.setProtectionAlg(sigAlgId);
					body = new PKIBody(crMsgs, 2);
					message = new PKIMessage(header, body);

					message.addExtraCert(cer);

					// The protected bytes are taken only after header and body are final, because
					// the signature covers exactly these bytes.
					byte[] protectedBytes = message.getProtectedBytes();

					// Protect the request with the current (old) private key
					DERBitString sig1;
					// The variable rsaSigner is reassigned to a fresh PSS signer, and later
					// checkSignature calls receive this instance and re-initialise it. The DSA
					// path signs a SHA-1 hash and wraps r and s as a DER SEQUENCE inside the bit
					// string, the layout checkSignature parses.
					if (rsa == true) {
						rsaSigner = new PSSSigner(new RSAEngine(),
								new SHA1Digest(), 20);
						rsaSigner.init(true, RSAprivKey);
						rsaSigner.update(protectedBytes, 0,
								protectedBytes.length);
						sig1 = new DERBitString(rsaSigner.generateSignature());
					} else {
						SHA1Digest digester = new SHA1Digest();
						digester.update(protectedBytes, 0,
								protectedBytes.length);
						byte[] hash = new byte[digester.getDigestSize()];
						digester.doFinal(hash, 0);
						signer.init(true, DSAprivKey);

						signature = signer.generateSignature(hash);
						DSA_sig[0] = new DERInteger(signature[0]);
						DSA_sig[1] = new DERInteger(signature[1]);

						DERSequence seq = new DERSequence(DSA_sig);
						sig1 = new DERBitString(seq);
					}
					// Protection is set after signing, so it is not part of the signed bytes.
					message.setProtection(sig1);

					derOut = new DEROutputStream(new FileOutputStream(messageFile));
					derOut.writeObject(message);
					derOut.close();

					// Each round opens a new connection to the same URL, because one URLConnection
					// carries a single request.
					URLConnection renewConn = url.openConnection();
					renewConn.setRequestProperty("Content-Type",
							"application/pkixcmp");
					renewConn.setUseCaches(false);
					renewConn.setDoOutput(true);
					renewConn.setDoInput(true);
					renewConn.connect();
					out = new DEROutputStream(renewConn.getOutputStream());
					out.writeObject(message);
					out.close();

					in = new ASN1InputStream(renewConn.getInputStream());
					respMessage = PKIMessage.getInstance(in.readObject());
					in.close();
					// The renewed certificate comes back in plain form in the first response entry
					// and is verified against the CA certificate from the initial run.
					cer = respMessage.getBody().getCp().getResponse(0)
							.getCertifiedKeyPair().getCertOrEncCert()
							.getCertificate();
					if (checkSignature(rsaSigner, signer, CACert,
							cer.getSignature().getBytes(), cer
									.getTBSCertificate().getEncoded(), cer
									.getSignatureAlgorithm()) == true) {
						if (debug)
							System.out.println("CA signature verified!");
					} else {
						if (debug)
							System.out
									.println("CA signature verification FAILED!");
						throw new Exception("CA signature invalid.");
					}
					// The subject is compared with the first request's sub string, and the key
					// with the key generated this round.
					if (rsa == true) {
						if (cer.getSubject().toString()
								.equals(sub.toString())
								&& ((DERInteger) ((DERSequence) cer
										.getSubjectPublicKeyInfo()
										.getPublicKey()).getObjectAt(0))
										.getValue().compareTo(
												RenewRSApubKey.getModulus()) == 0) {
							if (debug)
								System.out
										.println("Certificate contains correct RSA public key and name.");
						} else {
							throw new Exception("Certificate has invalid data!");
						}
					} else {
						if (cer.getSubject().toString()
								.equals(sub.toString())
								&& ((DERInteger) cer.getSubjectPublicKeyInfo()
										.getPublicKey()).getValue().compareTo(
										RenewDSApubKey.getY()) == 0) {
							if (debug)
								System.out
										.println("Certificate contains correct DSA public key and name.");
						} else {
							throw new Exception("Certificate has invalid data!");
						}
					}
					// The new key becomes current only after all checks pass. If a check throws,
					// main ends with the earlier key and certificate files left untouched. The
					// next round then signs with this new key, which matches the certificate
					// attached as extra certificate.
					if (rsa == true) {
						RSAprivKey = RenewRSAprivKey;
						RSApubKey = RenewRSApubKey;
					} else {
						DSAprivKey = RenewDSAprivKey;
						DSApubKey = RenewDSApubKey;
					}

					// Write certificate to file
					pemCertWrt = new PEMWriter(new FileWriter(PEMCERTFILE)); // PEM encoded file.
					// Files are overwritten in place, so after each round they hold the latest
					// certificate and key.
					pemCertWrt.writeObject(new X509CertificateObject(cer));
					pemCertWrt.close();
					derCertOut = new DEROutputStream(
							new FileOutputStream(CERTFILE));
					derCertOut.writeObject(cer);
					derCertOut.close();

					// Write key to file
					if (rsa == true) {
						// keyFactory is still the RSA or DSA instance selected in the initial key
						// write.
						privKey = keyFactory
								.generatePrivate(new RSAPrivateCrtKeySpec(
										RSAprivKey.getModulus(), RSAprivKey
												.getPublicExponent(),
										RSAprivKey.getExponent(), RSAprivKey
												.getP(), RSAprivKey.getQ(),
										RSAprivKey.getDP(), RSAprivKey.getDQ(),
										RSAprivKey.getQInv()));
					} else {
						privKey = keyFactory
								.generatePrivate(new DSAPrivateKeySpec(
										DSAprivKey.getX(), DSAprivKey
												.getParameters().getP(),
										DSAprivKey.getParameters().getQ(),
										DSAprivKey.getParameters().getG()));
						DEROutputStream derKeyOut = new DEROutputStream(
								new FileOutputStream(KEYFILE));
						derKeyOut.writeObject(new DERInteger(DSAprivKey.getX()));
						derKeyOut.close();
					}

					pemKeyWrt = new PEMWriter(new FileWriter(PEMKEYFILE));
					pemKeyWrt.writeObject(privKey);
					pemKeyWrt.close();
				}
			}

		} catch (Exception e) {
			// Any failure in main, whether a bad property, a network error, a rejected value or a
			// failed check, ends here with a printed trace and no retry.
			e.printStackTrace();
		}
	}

	/**
	 * Verifies sig over data with the public key in certOfSigner. It uses RSA-PSS with SHA-1 when
	 * sigAlgID is the sha1WithRSAEncryption OID, and DSA over a SHA-1 hash for any other OID. For
	 * RSA, the key is read as a SEQUENCE of modulus and exponent. For DSA, sig is parsed as a DER
	 * SEQUENCE of r and s, y is the key INTEGER, and p, q and g come from the signer key's
	 * algorithm parameters. Both signers are re-initialised, so their earlier state does not
	 * matter. Structures of an unexpected shape throw ClassCastException or IOException rather
	 * than returning false.
	 */
	private static boolean checkSignature(PSSSigner rsaSigner,
			DSASigner signer, X509CertificateStructure certOfSigner,
			byte[] sig, byte[] data, AlgorithmIdentifier sigAlgID)
			throws CryptoException, IOException {
		SubjectPublicKeyInfo pubKeyInfo = certOfSigner
				.getSubjectPublicKeyInfo();
		AlgorithmIdentifier pubKeyAlgID = pubKeyInfo.getAlgorithmId();

		if (sigAlgID.getObjectId().getId().equals("1.2.840.113549.1.1.5")) { // RSA
			if (debug)
				System.out.println("Checking RSA signature...");
			DERSequence seq = (DERSequence) pubKeyInfo.getPublicKey();
			// The first argument false initialises for verification; the key comes from index 0 as
			// modulus and index 1 as exponent.
			rsaSigner.init(false, new RSAKeyParameters(false,
					((DERInteger) seq.getObjectAt(0)).getValue(),
					((DERInteger) seq.getObjectAt(1)).getValue()));
			rsaSigner.update(data, 0, data.length);

			return rsaSigner.verifySignature(sig);
		} else {
			if (debug)
				System.out.println("Checking DSA signature...");
			// The DSA signature bytes are themselves DER, a SEQUENCE of r then s, matching what
			// main builds when protecting a renewal request.
			ASN1InputStream bIn = new ASN1InputStream(sig);
			DERSequence s = (DERSequence) bIn.readObject();
			DERInteger rs = (DERInteger) s.getObjectAt(0);
			DERInteger ss = (DERInteger) s.getObjectAt(1);
			// p, q and g of the signer's key, not of the signed data
			DERSequence seq = (DERSequence) pubKeyAlgID.getParameters();
			DERInteger p = (DERInteger) seq.getObjectAt(0);
			DERInteger q = (DERInteger) seq.getObjectAt(1);
			DERInteger g = (DERInteger) seq.getObjectAt(2);

			// The public value y is the whole subjectPublicKey INTEGER; the domain parameters
			// travel separately in the algorithm identifier.
			DSAPublicKeyParameters pKiKey = new DSAPublicKeyParameters(
					((DERInteger) pubKeyInfo.getPublicKey()).getValue(),
					new DSAParameters(p.getValue(), q.getValue(), g.getValue()));

			// DSASigner works on a precomputed digest, so the data is hashed with SHA-1 first, as
			// on the signing side.
			SHA1Digest sha = new SHA1Digest();
			sha.update(data, 0, data.length);
			byte[] result = new byte[sha.getDigestSize()];
			sha.doFinal(result, 0);

			signer.init(false, pKiKey);

			return signer.verifySignature(result, rs.getValue(), ss.getValue());
		}
	}
}
