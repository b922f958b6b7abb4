/*
 * Load-tests certificate renewal by sending a signed CMP request many times. The client
 * certificate and private key are loaded once, and the certificate's key algorithm decides whether
 * an RSA-PSS or a DSA signer is set up. Each loop pass puts a fresh sender nonce into the shared
 * template header, signs the message's protected bytes with that signer and attaches the
 * certificate. It then posts the message and parses the reply. Errors are counted per request, and
 * the total time is printed at the end.
 */
package no.ntnu.item.ttm4900;

import com.novosec.pkix.asn1.cmp.PKIBody;
import com.novosec.pkix.asn1.cmp.PKIHeader;
import com.novosec.pkix.asn1.cmp.PKIMessage;

import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCERSAPrivateKey;
import org.bouncycastle.openssl.PEMReader;

/**
 * stresstest for the certificate renewal with client authentication
 */
class stresstest_renew {
	static final boolean debug = false;
	static final boolean timing = true;
	/**
	 * Set only once, from the client certificate's algorithm OID, before the loop. It then picks
	 * the signing branch on every pass.
	 */
	static boolean rsa = false;

	/** Program Variables */
	static final String propertiesFile = "client.properties";

	public static void main (String[] args) {
		try {
			/** Load properties file */
			Properties prop = new Properties();
			prop.load(new FileInputStream(propertiesFile));
			String urlAddress = prop.getProperty("serverUrl");

			Security.addProvider(new BouncyCastleProvider());
			SecureRandom secureRandom = new SecureRandom();

			/** Generate tokens and other common variables */
			String peerID = "test";
			String certID = "test";

			if (args.length > 0) peerID = args[0];
			if (args.length > 1) certID = args[1];

			String amountStr = "1";
			if (args.length > 2) amountStr = args[2];
			int amount = Integer.parseInt(amountStr);

			BigInteger nonce;

			/** DIGEST STRUCTURES */
			SHA1Digest digest = new SHA1Digest();
			// One digest serves both paths. The PSS signer uses it internally, and the DSA branch
			// uses it directly. Only one path runs in a given run, because the rsa flag stays
			// fixed.
			DSASigner dsaSigner = new DSASigner();
			// The PSS salt length is 20 bytes, the same as the SHA-1 output size.
			PSSSigner rsaSigner = new PSSSigner(new RSAEngine(), digest, 20);

			byte[] tempHash;

			PKIHeader header;

			/** PARSE MESSAGE */
			String fileProtectedMessage = "certreq.der";
			// Parsed once. The header object is changed on every pass, so it always holds the
			// latest nonce.
			PKIMessage inputMessage = PKIMessage.getInstance((new ASN1InputStream(new FileInputStream(fileProtectedMessage))).readObject());
			PKIHeader inputHeader = inputMessage.getHeader();
			PKIBody inputBody = inputMessage.getBody();

			// get client cert and private key
			X509CertificateStructure clientCert = X509CertificateStructure.getInstance((new ASN1InputStream(new FileInputStream("client.crt"))).readObject());
			PEMReader pemReader = new PEMReader(new FileReader("client_key.pem"));
			// An RSA client certificate takes the PEM key pair and a PSS signer. Any other OID
			// goes to the DSA branch, which expects DSA parameters in the certificate.
			if (clientCert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId().equals("1.2.840.113549.1.1.1")) { // RSA cert
				rsa = true;
				// The cast fails if the PEM file does not hold a key pair. The outer catch then
				// ends the run before any request is sent.
				KeyPair kp = (KeyPair) pemReader.readObject();
				JCERSAPrivateKey key = (JCERSAPrivateKey)kp.getPrivate();
				RSAPrivateCrtKeyParameters pp = (RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(key.getEncoded());
				rsaSigner.init(true, pp); // true sets signing mode
			} else { // DSA Cert
				// The DSA private value is a bare DER INTEGER in client.key. p, q and g are taken
				// in that order from the certificate's algorithm parameters, and the cast fails if
				// those parameters are not a sequence.
				DERInteger privInt = DERInteger.getInstance((new ASN1InputStream(new FileInputStream("client.key"))).readObject());
				DERSequence seq = (DERSequence) clientCert.getSubjectPublicKeyInfo().getAlgorithmId().getParameters();
				DERInteger p = (DERInteger) seq.getObjectAt(0);
				DERInteger q = (DERInteger) seq.getObjectAt(1);
				DERInteger g = (DERInteger) seq.getObjectAt(2);
				DSAParameters parameters = new DSAParameters(p.getValue(), q.getValue(), g.getValue());
				DSAPrivateKeyParameters privParams = new DSAPrivateKeyParameters(privInt.getValue(), parameters);
				dsaSigner.init(true, privParams); // true sets signing mode
			}

			// Reused on every DSA pass to hold r and s before they are wrapped in a sequence.
			DERInteger[] dsaProtection = new DERInteger[2];

			DERBitString derBitToken;

			/** SET UP CONNECTION */
			URL url = new URL(urlAddress);
			URLConnection connection = url.openConnection();

			Date sstart = new Date();
			int errors = 0;
			/** iterate request loop for specified amount */
			for (int i = 1; i <= amount; i++) {
				try {
					/** PROTECTED HEADER GENERATION */
					nonce = new BigInteger(128, secureRandom);
					// This is an alias, not a copy. Setting the nonce changes inputHeader itself.
					header = inputHeader;
					header.setSenderNonce(new DEROctetString(nonce.toByteArray()));
					PKIMessage masterchefMessage = new PKIMessage(header, inputBody);
					// The client certificate travels in the message so that the server can check
					// the signature against it.
					masterchefMessage.addExtraCert(clientCert);

					/** GENERATE PROTECTION FIELD */
					byte[] protectedBytes = masterchefMessage.getProtectedBytes();
					if (rsa) {
						// The PSS signer resets after generateSignature, so each pass signs only
						// its own bytes.
						rsaSigner.update(protectedBytes, 0, protectedBytes.length);
						derBitToken = new DERBitString(rsaSigner.generateSignature());
					} else {	//DSA
						digest.update(protectedBytes, 0, protectedBytes.length);
						tempHash = new byte[digest.getDigestSize()];
						// doFinal writes the 20-byte SHA-1 hash and resets the digest for the next
						// pass.
						digest.doFinal(tempHash,0);
						BigInteger[] c = dsaSigner.generateSignature(tempHash);
						dsaProtection[0] = new DERInteger(c[0]);
						dsaProtection[1] = new DERInteger(c[1]);
						// r and s are encoded as a SEQUENCE of two INTEGERs, and that encoding is
						// wrapped in a BIT STRING to form the protection value.
						derBitToken = new DERBitString(new DERSequence(dsaProtection));
					}
					masterchefMessage.setProtection(derBitToken);

					/** SEND REQUEST */
					connection = url.openConnection();
					connection.setRequestProperty("Content-Type", "application/pkixcmp");
					connection.setUseCaches(false);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.connect();

					DEROutputStream dos = new DEROutputStream(connection.getOutputStream());
					dos.writeObject(masterchefMessage);
					dos.close();

					/** GET RESPONSE */
					ASN1InputStream dis = new ASN1InputStream(connection.getInputStream());
					// The reply is parsed only as a check. Malformed or failed replies throw and
					// are counted below.
					PKIMessage.getInstance(dis.readObject());
					dis.close();
				} catch (Exception e) {
					errors++;
					e.printStackTrace();
				}

			}
			Date send = new Date();
			// timing is a constant true, so the summary always prints.
			if (timing) {
				System.out.println(amountStr+" requests took " + (send.getTime() - sstart.getTime()) + " milliseconds, number of errors: " + errors );
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
