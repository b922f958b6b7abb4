/*
 * Issues X.509 certificates over CMP as an HTTP servlet, using a CA key pair (DSA or RSA-PSS)
 * loaded once by init into static fields that every request reads. A request whose PKI message
 * carries protection is a renewal: the client's signature and the CA's signature on its current
 * certificate are checked, and the new certificate is returned in clear. An unprotected request
 * runs a password-based SPEKE exchange: the server combines the client's value from senderKID with
 * its own random exponent and the user's stored verifier into a shared key, and returns both the
 * new certificate and the CA certificate AES-encrypted under it. checkSignature serves both
 * verification steps, and doDSASignature or doRSASignature signs the new TBS certificate.
 */
package no.ntnu.item.ttm4900;

import com.novosec.pkix.asn1.cmp.CertOrEncCert;
import com.novosec.pkix.asn1.cmp.CertRepMessage;
import com.novosec.pkix.asn1.cmp.CertResponse;
import com.novosec.pkix.asn1.cmp.CertifiedKeyPair;
import com.novosec.pkix.asn1.cmp.PKIBody;
import com.novosec.pkix.asn1.cmp.PKIHeader;
import com.novosec.pkix.asn1.cmp.PKIMessage;
import com.novosec.pkix.asn1.cmp.PKIStatusInfo;
import com.novosec.pkix.asn1.crmf.CertTemplate;
import com.novosec.pkix.asn1.crmf.EncryptedValue;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCERSAPrivateKey;
import org.bouncycastle.openssl.PEMReader;

public class server extends HttpServlet {

	/**
	 * Created in init and used for the SPEKE exponent, AES IVs and the 128-bit response nonces.
	 */
	static SecureRandom secureRandom;
	static final String propertiesFile = "ca.properties";
	// the certainty variable controls how certain we want to be that a BigInteger has a certain property
	final static int certainty = 100;
	/**
	 * Written as the issuer of every generated TBS certificate, whatever issuer the loaded CA
	 * certificate names.
	 */
	final static X509Name issuerX509Name = new X509Name("dc=no,dc=ntnu,cn=ca");
	static boolean debug = false;
	static boolean timing = false;
	static boolean rsa = false;
	static BigInteger ZERO = BigInteger.valueOf(0);
	static BigInteger ONE = BigInteger.valueOf(1);
	/**
	 * Used as the exponent factor 2 in the SPEKE powers, so both sides raise the verifier to an
	 * even power.
	 */
	static BigInteger TWO = BigInteger.valueOf(2);
	// SPEKE prime modulus
	static BigInteger p;

	/**
	 * Shared across all requests and threads; doGet reads and increments it only inside a block
	 * synchronized on the class, so no two certificates issued by this JVM get the same serial. It
	 * starts again at 1 whenever the class is loaded.
	 */
	static BigInteger serialNumber = new BigInteger("1");
	/**
	 * Maps a user ID to the decimal string of that user's password verifier; doGet parses the
	 * entry with BigInteger, so a user missing from the table ends the request with an exception.
	 */
	static Properties passwordTable = new Properties();

	Date startTime;
	Date stopTime;

	/**
	 * Initialised with the CA private key at the end of the DSA branch of init; doDSASignature
	 * signs with it and relies on that initialisation.
	 */
	DSASigner signDSASigner = new DSASigner();
	Provider bcProvider = new BouncyCastleProvider();
	/**
	 * Parts of the CA's DSA key as read from the key file (X) and the CA certificate (Y, P, Q, G);
	 * only set when rsa is false.
	 */
	static DERInteger caDERX;
	static DERInteger caDERY;
	static DERInteger caDERP;
	static DERInteger caDERQ;
	static DERInteger caDERG;
	static DSAPublicKeyParameters caPublicKey;
	static DSAPrivateKeyParameters caPrivateKey;
	static X509CertificateStructure caCert;
	/**
	 * Bit length choosing which SPEKE prime is read from the properties.
	 */
	static int modulusLength;
	/**
	 * Bit length of the server's random SPEKE exponent RB.
	 */
	static int randlength;
	/**
	 * Key size that selects the CA certificate and key file names.
	 */
	static int strength;
	/**
	 * Added to the current time in milliseconds to get a new certificate's end date, so 86400000
	 * gives one day.
	 */
	static long validityPeriod;
	static long CAvalidityPeriod;
	static String modulus;
	static String certfile;
	static String keyfile;
	static String CAcertfile;
	static String domain;
	
	/**
	 * Set only in the RSA branch of init; null otherwise.
	 */
	static RSAPrivateCrtKeyParameters privateKeyRSA = null;
	
	/**
	 * Taken from the CA certificate and written both into the TBS structure and as the outer
	 * signature algorithm of every issued certificate.
	 */
	static AlgorithmIdentifier caSigAlgorithmIdentifier;

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		// Every failure below, including a missing key that makes parseInt or equalsIgnoreCase
		// throw, is wrapped in a ServletException, so the servlet does not start on a bad
		// configuration.
		try {
			Properties cfg = new Properties();
			// Load properties
			FileInputStream cfgIn = new FileInputStream(propertiesFile);
			cfg.load(cfgIn);
			cfgIn.close();
			modulusLength		= Integer.parseInt(cfg.getProperty("modulusLength"));
			randlength			= Integer.parseInt(cfg.getProperty("randLength"));
			strength			= Integer.parseInt(cfg.getProperty("strength"));
			validityPeriod 		= Long.parseLong(cfg.getProperty("validityPeriod"));
			CAvalidityPeriod	= Long.parseLong(cfg.getProperty("CAvalidityPeriod"));
			domain				= cfg.getProperty("domain");
			String debugProp	= cfg.getProperty("debug");
			String timingProp	= cfg.getProperty("timing");
			String rsaProp		= cfg.getProperty("rsa");

			// Get the correct modulus
			if(modulusLength == 2048) {
				modulus = cfg.getProperty("2048modulus");
			} else if(modulusLength == 1024) {
				modulus = cfg.getProperty("1024modulus");
			} else {
				modulus = cfg.getProperty("768modulus");
			}
			// Any modulusLength other than 2048 or 1024 falls to the 768-bit entry; 512, for
			// example, reads "768modulus".
			p = new BigInteger(modulus);
			
			// The debug, timing and rsa keys must be present; a missing one throws here and fails
			// init.
			if(debugProp.equalsIgnoreCase("true")) debug = true;
			if(timingProp.equalsIgnoreCase("true")) timing = true;
			if(rsaProp.equalsIgnoreCase("true")) rsa = true;

			// Registers the BouncyCastle provider that the PEM reader and the AES cipher in doGet
			// depend on.
			Security.addProvider(bcProvider);
			secureRandom = new SecureRandom();
			
			if (rsa) {
				// With strength 1024 these become ca_rsa_1024.crt and ca_rsa_1024_key.pem, read
				// from the working directory.
				certfile 	= "ca_rsa_" + strength + ".crt";
				keyfile 	= "ca_rsa_" + strength + "_key.pem";
				CAcertfile	= "ca_rsa_" + strength + ".crt";
				// Create CA RSA private key object
				PEMReader keyIn = new PEMReader(new FileReader(keyfile));
				// The PEM file must hold a full key pair, since the cast to KeyPair and then to
				// the BouncyCastle RSA private key class would otherwise throw.
				KeyPair caKeyPair = (KeyPair) keyIn.readObject();
				keyIn.close();
				// Re-encodes the private key and parses it into the low-level CRT parameters that
				// PSSSigner accepts.
				privateKeyRSA = (RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(((JCERSAPrivateKey)caKeyPair.getPrivate()).getEncoded());
				
				// Load CA certificate
				ASN1InputStream certIn = new ASN1InputStream(new FileInputStream(certfile));
				caCert = X509CertificateStructure.getInstance(certIn.readObject());
				certIn.close();
			}
			else {
				certfile 	= "ca_" + strength + ".crt";
				keyfile 	= "ca_" + strength + ".key";
				CAcertfile	= "ca_" + strength + ".crt";
				// Load CA certificate
				ASN1InputStream certIn = new ASN1InputStream(new FileInputStream(certfile));
				caCert = X509CertificateStructure.getInstance(certIn.readObject());
				certIn.close();
				
				// The DSA key file holds just the DER INTEGER of the private value x; y, p, q and
				// g are taken from the certificate, so key file and certificate must belong
				// together.
				ASN1InputStream keyIn = new ASN1InputStream(new FileInputStream(keyfile));
				caDERX = DERInteger.getInstance(keyIn.readObject());
				keyIn.close();
				// The certificate's public key bits decode to a DER INTEGER, the DSA public value
				// y.
				caDERY = (DERInteger) caCert.getSubjectPublicKeyInfo().getPublicKey();
				// p, q and g of the CA key
				DERSequence caDERSeq = (DERSequence) caCert.getSubjectPublicKeyInfo().getAlgorithmId().getParameters();
				// The algorithm parameters are a sequence in the order p, q, g.
				caDERP = (DERInteger) caDERSeq.getObjectAt(0);
				caDERQ = (DERInteger) caDERSeq.getObjectAt(1);
				caDERG = (DERInteger) caDERSeq.getObjectAt(2);
				
				caPublicKey = 		new DSAPublicKeyParameters(  caDERY.getValue(), new DSAParameters( caDERP.getValue(), caDERQ.getValue(), caDERG.getValue() ) );
				caPrivateKey = 		new DSAPrivateKeyParameters( caDERX.getValue(), new DSAParameters( caDERP.getValue(), caDERQ.getValue(), caDERG.getValue() ) );

				// Must run before any DSA signing, as doDSASignature uses this signer without
				// initialising it.
				signDSASigner.init(true,caPrivateKey);
			}
			caSigAlgorithmIdentifier = caCert.getSignatureAlgorithm();
			
			// Set user name:password verifier pairs
			passwordTable.setProperty("testuser", "797609982531079320532812142329565204462456311805");
			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
	

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		// Only CMP messages are processed; any other or missing content type gets the plain text
		// reply in the else branch.
		if(request.getContentType() != null && (request.getContentType().equals("application/pkixcmp"))) {
			try {
				if (debug) System.out.println("CONTENT-TYPE " + "application/pkixcmp");
				// Becomes true for a protected message, which selects the renewal path; false
				// selects the password-based exchange.
				boolean SPEKE = false;
				// Create signing engine
				DSASigner clientDSASigner = new DSASigner();
				// PSS with SHA-1 and a 20-byte salt, used here to verify RSA signatures and later,
				// re-initialised, to sign with the CA's RSA key.
				PSSSigner clientRSASigner = new PSSSigner(new RSAEngine(), new SHA1Digest(), 20);

				// Read the received PKI message
				PKIMessage clientMsg = PKIMessage.getInstance(new ASN1InputStream(request.getInputStream()).readObject());

				// A message with any protection present is treated as a renewal signed with the
				// client's current certificate.
				if(clientMsg.getProtection()!=null) SPEKE = true;

				// client certificate used to sign msg, and the one we want a renew on
				X509CertificateStructure clientcert = null;
				
				if(SPEKE) {
					// The first extra certificate must be the one that signed the message; it is
					// also the certificate being renewed.
					clientcert = clientMsg.getExtraCert(0);

					// Verify client's signature
					if (timing) startTime = new java.util.Date();
					// Checks the message protection with the key in clientcert over the protected
					// bytes, using the algorithm the header names.
					if(!checkSignature(clientRSASigner, clientDSASigner, clientcert, clientMsg.getProtection().getBytes(), clientMsg.getProtectedBytes(), clientMsg.getHeader().getProtectionAlg() )) {
						if (debug) System.out.println("Client signature verification FAILED!");
						throw new Exception("Message protection invalid.");
					}
					else if (debug) System.out.println("Client signature verified!");
					if (timing) stopTime = new java.util.Date();
					if (timing) System.out.println("Verification of client signature took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");

					// Verify the CA's signature on the client's certificate
					if (timing) startTime = new java.util.Date();
					// Checks with the CA certificate's key that the CA signed the client's TBS
					// certificate, so the client cannot sign with a self-made certificate.
					if(!checkSignature(clientRSASigner, clientDSASigner, caCert, clientcert.getSignature().getBytes(), clientcert.getTBSCertificate().getEncoded(), clientcert.getSignatureAlgorithm())) {
						if (debug) System.out.println("CA signature verification FAILED!");
						throw new Exception("CA signature on certificate invalid.");
					}
					else if (debug) System.out.println("CA signature verified!");
					if (timing) stopTime = new java.util.Date();
					if (timing) System.out.println("Verification of CA signature took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");

					// Check that the subject names match
					if(!clientcert.getSubject().toString().equals(clientMsg.getBody().getCr().getCertReqMsg(0).getCertReq().getCertTemplate().getSubject().toString())) {
						// A renewal may only ask for the same subject as the certificate that
						// signed it; names are compared by their string form.
						throw new Exception("Client is trying to renew a certificate with a different user name!");
					}


					// Check that the current certificate is still valid
					java.util.Date now = new java.util.Date();
					// The current certificate must be within its validity window at the time of
					// the request.
					if(now.after(clientcert.getEndDate().getDate())) { throw new Exception("Client certificate has expired!"); }
					if(now.before(clientcert.getStartDate().getDate())) { throw new Exception("Client certificate is not yet valid!"); }
				}

				// Get the public key from the request
				CertTemplate certTemplate = clientMsg.getBody().getCr().getCertReqMsg(0).getCertReq().getCertTemplate();
				SubjectPublicKeyInfo pkinfo = certTemplate.getPublicKey();
				X509Name subject = certTemplate.getSubject();
				if(debug) System.out.println("Subject name: " + subject.toString());
				// The OID and value vectors run in the same order, so lastElement of each gives
				// the rightmost attribute.
				Vector oids = subject.getOIDs();
				Vector oidValues = subject.getValues();
				if(debug) System.out.println("OID: " + oids.lastElement().toString());
				if(debug) System.out.println("OIDValue: " + oidValues.lastElement().toString());
				
				String userName;
				// password verifier H(P) of the requesting user
				BigInteger P;
				// The subject must be the domain and, rightmost, the user ID
				if(oids.lastElement().toString().equalsIgnoreCase("0.9.2342.19200300.100.1.1")
						&& subject.toString().equals(new X509Name(domain + ",uid=" + oidValues.lastElement()).toString())) {
					// The rightmost element holds the user ID
					userName = oidValues.lastElement().toString();
					// get password hash
					P = new BigInteger(passwordTable.getProperty(userName));
				}
				else throw new Exception("Subject name is not " + domain + ",uid=<user ID>");
				// Here userName is the rightmost attribute value and P its verifier; e.g. with
				// domain "dc=no,dc=ntnu" the subject must read dc=no,dc=ntnu,uid=testuser.
				if(debug) System.out.println("User name: " + userName);

				// Two responses share the request ID: the first carries the client certificate,
				// the second the encrypted CA certificate, used only on the password path.
				CertResponse certresponse = new CertResponse(clientMsg.getBody().getCr().getCertReqMsg(0).getCertReq().getCertReqId(), new PKIStatusInfo(new DERInteger(1)));
				CertResponse certresponse2 = new CertResponse(clientMsg.getBody().getCr().getCertReqMsg(0).getCertReq().getCertReqId(), new PKIStatusInfo(new DERInteger(1)));

				// Create a time object with the current time
				java.util.Date now = new java.util.Date();

				// Create a certificate generator object
				V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
				// issuer is the same for all issuing certificates
				tbsGen.setIssuer(issuerX509Name);
				// Validity runs from now to now plus validityPeriod milliseconds.
				tbsGen.setEndDate(new Time(new java.util.Date(now.getTime() + validityPeriod)));
				tbsGen.setStartDate(new Time(now));


				// Add issuee's info
				synchronized(server.class) {
					// Reading and incrementing the shared counter together under the class lock
					// keeps concurrent requests from taking the same serial.
					tbsGen.setSerialNumber(new DERInteger(serialNumber));
					serialNumber = serialNumber.add(ONE);
				}
				// The inner signature algorithm is set to the one the CA certificate carries,
				// matching the outer one added to certGen.
				tbsGen.setSignature(caSigAlgorithmIdentifier);
				tbsGen.setSubject(subject);
				tbsGen.setSubjectPublicKeyInfo(pkinfo);

				//Generate certificate
				TBSCertificateStructure tbsCert = tbsGen.generateTBSCertificate();

				// Gather for generation
				ASN1EncodableVector certGen = new ASN1EncodableVector();
				certGen.add(tbsCert);
				certGen.add(caSigAlgorithmIdentifier);

				// Generate signature
				if (timing) startTime = new java.util.Date();
				// The signature is taken over the DER encoding of the TBS certificate; the rsa
				// flag from init picks the signer, so it must match the key that was loaded.
				if (rsa) certGen.add( doRSASignature(clientRSASigner, privateKeyRSA, tbsCert.getEncoded()) );
				else certGen.add( doDSASignature(caPrivateKey, tbsCert.getEncoded()) );
				if (timing) stopTime = new java.util.Date();
				if (timing) System.out.println("Signing client certificate took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");
				
				// An X.509 certificate is the sequence of TBS certificate, algorithm identifier
				// and signature bits, in that order.
				X509CertificateStructure cSCert = new X509CertificateStructure(new DERSequence(certGen));

				// The recipient is named from the domain and the user ID with a cn attribute.
				PKIHeader header = new PKIHeader(new DERInteger(1),
						new GeneralName(new X509Name("dc=no,dc=ntnu,cn=ca")),
						new GeneralName(new X509Name(domain + ",cn="+userName))
				);

				// Tag 0 goes with a plain certificate here, while the password path below uses tag
				// 1 with an encrypted value.
				if(SPEKE) certresponse.setCertifiedKeyPair(new CertifiedKeyPair(new CertOrEncCert(cSCert,0)));
				else {
					// Generate the server's random SPEKE exponent
					if (timing) startTime = new java.util.Date();
					// A nonnegative random exponent of randlength bits, new for each request.
					BigInteger RB = new BigInteger(randlength,secureRandom);
					if (timing) stopTime = new java.util.Date();
					if (timing) System.out.println("Generation of RB took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");

					// SPEKE KEY EXCHANGE
					if (timing) startTime = new java.util.Date();
					// The client's value H(P)^(2RA) arrives in the header's senderKID and is read
					// as a signed big-endian integer.
					BigInteger GRA = new BigInteger(clientMsg.getHeader().getSenderKID().getOctets());
					// Key exchange
					if (GRA.compareTo(ONE) <= 0 || GRA.compareTo(p.subtract(ONE)) >= 0) throw new Exception("g^R_A is out of range, exiting.");
					if (debug) System.out.println("H(P)^(2RA) = " + GRA.toString());

					// G^RB
					BigInteger GRB = P.modPow(RB.multiply(TWO),p);
					// GRB is the server's public value H(P)^(2RB) mod p, sent back to the client.
					if (debug) System.out.println("H(P)^(2RB) = " + GRB.toString());
					// Both sides reach the same key H(P)^(4·RA·RB) mod p. With p=23, H(P)=5, RA=2,
					// RB=3: GRA=5^4 mod 23=4, GRB=5^6 mod 23=8, and 4^6 mod 23 and 8^4 mod 23 both
					// give 2.
					BigInteger cSKey = GRA.modPow(RB.multiply(TWO),p);

					// Reject a trivial shared key
					if (cSKey.compareTo(ONE) == 0) throw new Exception("K is 1, exiting.");

					// Calculate SHA-1 digest
					SHA1Digest sha1 = new SHA1Digest();
					// The key is hashed over its two's-complement byte form, so the client must
					// encode K the same way to get the same digest.
					sha1.update(cSKey.toByteArray(), 0, cSKey.toByteArray().length);
					byte[] sharedKeyDigest = new byte[sha1.getDigestSize()];
					sha1.doFinal(sharedKeyDigest, 0);

					if (timing) stopTime = new java.util.Date();
					if (timing) System.out.println("SPEKE key calculation took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");

					// AES CBC w/ PKCS#7 padding
					if (timing) startTime = new java.util.Date();
					// Only the first 16 of SHA-1's 20 digest bytes are used, giving an AES-128
					// key.
					SecretKeySpec key = new SecretKeySpec(sharedKeyDigest, 0, 16, "AES");
					Cipher e_cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", bcProvider);
					// Passing no IV lets the cipher draw a random one from secureRandom, which
					// getIV then returns.
					e_cipher.init(Cipher.ENCRYPT_MODE, key, secureRandom);

					// Encrypt the user certificate with the agreed upon key
					byte[] e_iv = e_cipher.getIV();
					// The client certificate's DER encoding is encrypted with AES-CBC.
					EncryptedValue clientEV = new EncryptedValue(new DERBitString(e_cipher.doFinal(cSCert.getEncoded())));
					// the IV is carried in the encSymmKey field
					clientEV.setEncSymmKey(new DERBitString(e_iv));
					if (timing) stopTime = new java.util.Date();
					if (timing) System.out.println("AES encryption of client certificate took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");

					// Encrypt the CA certificate as well
					if (timing) startTime = new java.util.Date();
					// Re-initialising draws a new random IV for the CA certificate rather than
					// continuing the previous CBC state.
					e_cipher.init(Cipher.ENCRYPT_MODE, key, secureRandom); 
					byte[] e_caiv = e_cipher.getIV();
					EncryptedValue caEV = new EncryptedValue(new DERBitString(e_cipher.doFinal(caCert.getEncoded())));
					// the IV is carried in the encSymmKey field
					caEV.setEncSymmKey(new DERBitString(e_caiv));
					if (timing) stopTime = new java.util.Date();
					if (timing) System.out.println("AES encryption of CA certificate took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");

					// Create response object with client's EV and CA's EV
					certresponse.setCertifiedKeyPair(new CertifiedKeyPair(new CertOrEncCert(clientEV,1)));
					// The encrypted CA certificate is sent so the client can obtain the CA
					// certificate through the password-derived key.
					certresponse2.setCertifiedKeyPair(new CertifiedKeyPair(new CertOrEncCert(caEV,1)));
					// send g^RB and echo g^RA
					header.setSenderKID(new DEROctetString(GRB.toByteArray()));
					// Echoing g^RA lets the client match the reply to its own exchange; the
					// server's GRB goes in senderKID just above.
					header.setRecipKID(new DEROctetString(GRA.toByteArray()));
				}

				//nonces
				BigInteger nonce = new BigInteger(128,secureRandom);

				// Create response header with server nonce
				header.setMessageTime(new DERGeneralizedTime(new java.util.Date()));
				// A fresh 128-bit random sender nonce, while recipNonce copies the client's sender
				// nonce so the client can tie the reply to its request.
				header.setSenderNonce(new DEROctetString(nonce.toByteArray()));
				header.setRecipNonce(clientMsg.getHeader().getSenderNonce());

				//Create response message body
				CertRepMessage certrepmsg = new CertRepMessage(certresponse);
				// for CA cert only if no renewal was requested
				if(!SPEKE) certrepmsg.addResponse(certresponse2);
				// The body is built with tag 3 around the CertRepMessage.
				PKIBody body = new PKIBody(certrepmsg,3);

				// Create a PKI message composed of our generated header and body, no protection
				PKIMessage responseMsg = new PKIMessage(header, body);

				// The response is the bare DER encoding of the PKIMessage, without header
				// protection.
				DEROutputStream derOutputStream = new DEROutputStream(response.getOutputStream());

				response.setContentType("application/pkixcmp");

				// Send the response message
				derOutputStream.writeObject(responseMsg);
				// Closing the stream finishes the HTTP response body.
				derOutputStream.close();
			}
			catch(Exception e) {
				// Any failure in processing is only logged; no CMP reply is written in that case.
				e.printStackTrace();
			}
		} else {
			// Non-CMP requests get a fixed text reply.
			PrintWriter out = response.getWriter();
			out.println("Move along, nothing to see here.");
			out.close();
		}

	}

   	public void doPost(HttpServletRequest request, HttpServletResponse response)
      	throws ServletException, IOException {

   		// POST is handled exactly like GET, so CMP clients may use either method.
   		doGet(request,response);

   	}
   	
   	/**
   	 * Hashes the input with SHA-1 and signs the digest with signDSASigner, which init set up with
   	 * the CA private key. The r and s values are wrapped as a DER SEQUENCE of two INTEGERs inside
   	 * a BIT STRING, the layout that checkSignature parses.
   	 */
   	private DERBitString doDSASignature(DSAPrivateKeyParameters privKey, byte[] sigIn) {
		SHA1Digest md = new SHA1Digest();
		md.update(sigIn, 0, sigIn.length);
		byte[] digest = new byte[md.getDigestSize()]; md.doFinal(digest, 0);
		BigInteger[] sig = signDSASigner.generateSignature(digest);
		DERInteger[] a = new DERInteger[2]; a[0] = new DERInteger(sig[0]); a[1] = new DERInteger(sig[1]);
		return new DERBitString(new DERSequence(a));
   	}
   	
   	/**
   	 * Initialises the PSS signer for signing with the given RSA key, feeds the bytes and returns
   	 * the raw signature as a BIT STRING; PSS hashes the input itself, so no separate digest is
   	 * taken.
   	 */
   	private DERBitString doRSASignature(PSSSigner signer, RSAPrivateCrtKeyParameters privKey, byte[] sigIn) throws CryptoException {
   		signer.init(true, privKey);
   		signer.update(sigIn, 0, sigIn.length);
   		return new DERBitString(signer.generateSignature());
   	}
   	
   	/**
   	 * Verifies sig over sigedBytes with the public key in cert. When the algorithm OID equals the
   	 * string below, the key is read as an RSA modulus and exponent and checked with PSS; any other
   	 * OID is treated as DSA with SHA-1. The caller's signer objects are re-initialised on each
   	 * call.
   	 */
   	private boolean checkSignature(PSSSigner rsaSigner, DSASigner dsaSigner, X509CertificateStructure cert, byte[] sig, byte[] sigedBytes, AlgorithmIdentifier sigalg) throws CryptoException, IOException {
		SubjectPublicKeyInfo pkinfo = cert.getSubjectPublicKeyInfo();
   		if(sigalg.getObjectId().getId().equals("1.2.840.113549.1.1.5")) {
   			// The RSA public key bits decode to a sequence of modulus then public exponent.
   			DERSequence pkinfoBits = (DERSequence) pkinfo.getPublicKey();
   			RSAKeyParameters caRSAKey = new RSAKeyParameters(false,((DERInteger)pkinfoBits.getObjectAt(0)).getValue(),((DERInteger)pkinfoBits.getObjectAt(1)).getValue());
   			rsaSigner.init(false, caRSAKey);
   			rsaSigner.update(sigedBytes, 0, sigedBytes.length);
   			return rsaSigner.verifySignature(sig);
   		}
   		else {
   			// A DSA signature is expected as a DER SEQUENCE of r then s.
   			ASN1InputStream asn1InputStream = new ASN1InputStream(sig);
   			DERSequence sigBytes = (DERSequence) asn1InputStream.readObject();
   			DERInteger dsaRint = (DERInteger) sigBytes.getObjectAt(0);
   			DERInteger dsaSint = (DERInteger) sigBytes.getObjectAt(1);
   			// p, q and g of the signer's key, not of the signed data
   			DERSequence caDERSeq = (DERSequence) pkinfo.getAlgorithmId().getParameters();
   			DERInteger caDERP = (DERInteger) caDERSeq.getObjectAt(0);
   			DERInteger caDERQ = (DERInteger) caDERSeq.getObjectAt(1);
   			DERInteger caDERG = (DERInteger) caDERSeq.getObjectAt(2);
   			// The DSA public key combines y from the key bits with p, q and g from the same
   			// certificate's algorithm parameters.
   			DSAPublicKeyParameters caDSAPubKey = new DSAPublicKeyParameters(((DERInteger)pkinfo.getPublicKey()).getValue(), new DSAParameters( caDERP.getValue(), caDERQ.getValue(), caDERG.getValue() ) );

   			SHA1Digest md = new SHA1Digest();
   			md.update(sigedBytes, 0, sigedBytes.length);
   			byte[] digest = new byte[md.getDigestSize()]; md.doFinal(digest, 0);
   			// DSA verification is done over the SHA-1 digest, mirroring doDSASignature.
   			dsaSigner.init(false, caDSAPubKey);
   			return dsaSigner.verifySignature(digest, dsaRint.getValue(), dsaSint.getValue());
   		}
   	}
}
