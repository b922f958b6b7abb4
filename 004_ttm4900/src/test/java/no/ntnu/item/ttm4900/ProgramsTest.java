/*
 * Runs the certificate programs end to end, one test at a time in name order. setUp copies the
 * files in, sets renewInterval to 0 and renewTimes to 1, and starts the servlet. Later tests rely
 * on files left by earlier ones, such as client.crt and certreq.der from an enrolment, and on
 * properties that set() rewrites in place. signedBy checks issued certificates with the CA key
 * itself: RSA keys with PSS over SHA-1, DSA keys with DSA over a SHA-1 hash.
 */
package no.ntnu.item.ttm4900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.novosec.pkix.asn1.cmp.PKIMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Scanner;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the programs' main methods in target/work, which holds copies of the settings and CA
 * files, against the servlet in an embedded Jetty. The servlet keeps its mode in static fields,
 * so the DSA CA comes first and the RSA CA last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramsTest {
	/**
	 * Kept across tests so that startServlet can read the old port and stop the previous server
	 * before starting a new one.
	 */
	static Server jetty;

	/**
	 * Lets run call each program's static main through an anonymous class, with the same capture
	 * logic for all of them.
	 */
	interface Program {
		void main(String[] args) throws Exception;
	}

	/**
	 * The captured output is echoed to the real stdout, so it still shows in the test log, and is
	 * also returned for assertions. The finally block restores System.out even when main throws.
	 */
	static String run(Program program, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			program.main(args);
		} finally {
			System.setOut(out);
		}
		out.print(buffer);
		return buffer.toString();
	}

	/**
	 * Loads the file, overrides each name-value pair given as consecutive arguments, and writes
	 * the whole file back. For example, set(f, "rsa", "true") changes one key and keeps the rest.
	 * An odd number of arguments fails on the last name.
	 */
	static void set(String file, String... pairs) throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream(file));
		for (int i = 0; i < pairs.length; i += 2)
			properties.setProperty(pairs[i], pairs[i + 1]);
		properties.store(new FileOutputStream(file), null);
	}

	static void startServlet() throws Exception {
		// a restart keeps the port, which tukt reads once
		int port = 0;
		if (jetty != null) {
			port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			jetty.stop();
		}
		// On the first call port is still 0, so Jetty binds any free port.
		jetty = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(server.class, "/sso");
		jetty.setHandler(context);
		jetty.start();
		// The URL goes both into client.properties and into the serverUrl system property, which
		// the servlet test opens directly.
		String url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/sso";
		set("client.properties", "serverUrl", url);
		System.setProperty("serverUrl", url);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Files come from two directories up. REPLACE_EXISTING overwrites whatever an earlier run
		// left, including the CA files that the re-signing test rewrites.
		for (String file : new String[] { "client.properties", "ca.properties", "ca_1024.crt", "ca_1024.key", "ca.crt" })
			Files.copy(Paths.get("../..", file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
		set("client.properties", "renewInterval", "0", "renewTimes", "1");
		startServlet();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		jetty.stop();
	}

	/**
	 * Reads the file's first DER object as a certificate.
	 */
	static X509CertificateStructure read(String file) throws Exception {
		return X509CertificateStructure.getInstance(new ASN1InputStream(new FileInputStream(file)).readObject());
	}

	// p, q and g of a DSA key
	static DSAParameters dsaParameters(SubjectPublicKeyInfo key) {
		// The key's algorithm parameters must be a sequence whose first three entries are
		// integers, read as p, q and g; anything else fails the cast.
		DERSequence pqg = (DERSequence) key.getAlgorithmId().getParameters();
		return new DSAParameters(((DERInteger) pqg.getObjectAt(0)).getValue(), ((DERInteger) pqg.getObjectAt(1)).getValue(),
				((DERInteger) pqg.getObjectAt(2)).getValue());
	}

	/**
	 * SHA-1 always yields 20 bytes, hence the fixed buffer. DSA signing and verification below
	 * both work on this hash, not on the raw bytes.
	 */
	static byte[] sha1(byte[] data) {
		SHA1Digest sha = new SHA1Digest();
		sha.update(data, 0, data.length);
		byte[] hash = new byte[20];
		sha.doFinal(hash, 0);
		return hash;
	}

	/**
	 * The form of the CA key selects the scheme. An RSA key is encoded as a sequence of modulus
	 * and exponent, while a DSA key is a single integer. The RSA branch verifies PSS with SHA-1
	 * and a 20-byte salt over the TBS bytes. The DSA branch hashes the TBS bytes itself and
	 * decodes the signature bit string as a sequence of r and s.
	 */
	static boolean signedBy(X509CertificateStructure cert, X509CertificateStructure ca) throws Exception {
		byte[] tbs = cert.getTBSCertificate().getEncoded();
		byte[] sig = cert.getSignature().getBytes();
		if (ca.getSubjectPublicKeyInfo().getPublicKey() instanceof DERSequence) {
			DERSequence key = (DERSequence) ca.getSubjectPublicKeyInfo().getPublicKey();
			PSSSigner signer = new PSSSigner(new RSAEngine(), new SHA1Digest(), 20);
			signer.init(false, new RSAKeyParameters(false, ((DERInteger) key.getObjectAt(0)).getValue(),
					((DERInteger) key.getObjectAt(1)).getValue()));
			signer.update(tbs, 0, tbs.length);
			return signer.verifySignature(sig);
		}
		DERSequence rs = (DERSequence) new ASN1InputStream(sig).readObject();
		DSASigner signer = new DSASigner();
		signer.init(false, new DSAPublicKeyParameters(((DERInteger) ca.getSubjectPublicKeyInfo().getPublicKey()).getValue(),
				dsaParameters(ca.getSubjectPublicKeyInfo())));
		return signer.verifySignature(sha1(tbs), ((DERInteger) rs.getObjectAt(0)).getValue(),
				((DERInteger) rs.getObjectAt(1)).getValue());
	}

	/**
	 * Deletes client.crt first so a certificate left by an earlier enrolment cannot pass for a new
	 * one; null means the client wrote none this time.
	 */
	static X509CertificateStructure enrol(String uid, String password) throws Exception {
		new File("client.crt").delete();
		run(new Program() {
			public void main(String[] args) {
				client.main(args);
			}
		}, uid, password);
		return new File("client.crt").exists() ? read("client.crt") : null;
	}

	/**
	 * The number is parsed from after the first ": " in the output. It and its half, rounded down,
	 * must both be probable primes, which makes it a safe prime of exactly 128 bits.
	 */
	@Test
	public void a_genmoduliPrintsASafePrimeOfTheAskedSize() throws Exception {
		String out = run(new Program() {
			public void main(String[] args) {
				genmoduli.main(args);
			}
		}, "128");
		BigInteger modulus = new BigInteger(out.substring(out.indexOf(": ") + 2).trim());
		assertEquals(128, modulus.bitLength());
		assertTrue(modulus.isProbablePrime(50));
		assertTrue(modulus.shiftRight(1).isProbablePrime(50));
	}

	/**
	 * The expected output shows the arguments as rounds and bit size. Two rounds of 512-bit DSA
	 * parameters give two lines, and one round of 1024-bit keys gives an RSA line followed by a
	 * DSA line.
	 */
	@Test
	public void a_paramgenAndKeygenPrintATimeARound() throws Exception {
		String out = run(new Program() {
			public void main(String[] args) {
				paramgen.main(args);
			}
		}, "2", "512");
		assertTrue(out, out.matches("(DSAparam\\|512\\|\\d+\\|milliseconds.\\s+){2}"));
		out = run(new Program() {
			public void main(String[] args) {
				keygen.main(args);
			}
		}, "1", "1024");
		assertTrue(out, out.matches("RSA\\|1024\\|\\d+\\|milliseconds.\\s+DSA\\|1024\\|\\d+\\|milliseconds.\\s+"));
	}

	/**
	 * gencert takes no arguments. It is expected to write server.crt signed by the ca_1024 CA and
	 * a non-empty server_key.pem.
	 */
	@Test
	public void a_gencertIssuesAServerCertificateThatTheCaSigned() throws Exception {
		run(new Program() {
			public void main(String[] args) {
				gencert.main(args);
			}
		});
		X509CertificateStructure cert = read("server.crt");
		assertEquals("DC=no,DC=ntnu,CN=server", cert.getSubject().toString());
		assertTrue(signedBy(cert, read("ca_1024.crt")));
		assertTrue(new File("server_key.pem").length() > 0);
	}

	/**
	 * A plain GET with no request body is answered with a fixed refusal line.
	 */
	@Test
	public void a_servletTurnsAwayOtherContent() throws Exception {
		Scanner reply = new Scanner(new URL(System.getProperty("serverUrl")).openStream());
		assertEquals("Move along, nothing to see here.", reply.nextLine());
	}

	/**
	 * The subject is the domain from client.properties followed by the UID. The test also checks
	 * the key's algorithm identifier and the CA signature.
	 */
	@Test
	public void b_clientEnrolsWithItsPasswordAndADsaKey() throws Exception {
		X509CertificateStructure cert = enrol("testuser", "testpassword");
		assertEquals("DC=no,DC=ntnu,OU=people,UID=testuser", cert.getSubject().toString());
		assertEquals("1.2.840.10040.4.1", cert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId());
		assertTrue(signedBy(cert, read("ca_1024.crt")));
	}

	/**
	 * Each refusal leaves no client.crt, which enrol turns into null. The domain is set back
	 * afterwards because later tests enrol with the same file.
	 */
	@Test
	public void c_wrongPasswordOrUnknownUserGetsNoCertificate() throws Exception {
		assertEquals(null, enrol("testuser", "wrong"));
		assertEquals(null, enrol("nobody", "testpassword"));
		// a subject outside the CA's domain
		set("client.properties", "domain", "dc=no,dc=ntnu,ou=guests");
		assertEquals(null, enrol("testuser", "testpassword"));
		set("client.properties", "domain", "dc=no,dc=ntnu,ou=people");
	}

	/**
	 * Enrols again first, so the files of a successful enrolment are on disk when stresstest sends
	 * three requests.
	 */
	@Test
	public void d_stresstestResendsTheSavedRequestWithoutErrors() throws Exception {
		enrol("testuser", "testpassword");
		String out = run(new Program() {
			public void main(String[] args) {
				stresstest.main(args);
			}
		}, "testuser", "client", "3");
		assertTrue(out, out.contains("3 requests took") && out.contains("number of errors: 0"));
	}

	/**
	 * Runs after d_ and uses the files that test's enrolment left; only the request count is
	 * checked, not the error count.
	 */
	@Test
	public void e_tuktSendsItsRequests() throws Exception {
		String out = run(new Program() {
			public void main(String[] args) {
				tukt.main(args);
			}
		}, "testuser", "client", "2");
		assertTrue(out, out.contains("2 requests took"));
	}

	/**
	 * Turns renewal on for the rest of the run and enrols, so the saved request must carry
	 * protection. The key in that request's template must equal the key in the new certificate,
	 * and caFile must have signed it. Then stresstest_renew sends three requests with no errors.
	 */
	static void renewAndStress(String caFile) throws Exception {
		set("client.properties", "renewCertificate", "true");
		X509CertificateStructure renewed = enrol("testuser", "testpassword");
		// the saved request is the signed renewal, for the key that the certificate now holds
		PKIMessage request = PKIMessage.getInstance(new ASN1InputStream(new FileInputStream("certreq.der")).readObject());
		assertNotNull(request.getProtection());
		assertEquals(request.getBody().getCr().getCertReqMsg(0).getCertReq().getCertTemplate().getPublicKey(),
				renewed.getSubjectPublicKeyInfo());
		assertTrue(signedBy(renewed, read(caFile)));
		String out = run(new Program() {
			public void main(String[] args) {
				stresstest_renew.main(args);
			}
		}, "testuser", "client", "3");
		assertTrue(out, out.contains("3 requests took") && out.contains("number of errors: 0"));
	}

	@Test
	public void f_clientRenewsItsDsaCertificate() throws Exception {
		// Sorts before the re-signing test, so it renews against the CA exactly as copied.
		renewAndStress("ca_1024.crt");
	}

	/**
	 * Rebuilds the CA's TBS part with the same serial, names, dates and key but a signature
	 * identifier without parameters. It signs that with ca_1024.key and writes the result over
	 * both CA files. Then it restarts the servlet and renews, runs tukt once and reissues
	 * server.crt.
	 */
	@Test
	public void f_dsaCaWithoutSignatureParametersStillServes() throws Exception {
		// the CA certificate signed again by its key, under a dsaWithSHA1 identifier with no p, q, g
		TBSCertificateStructure tbs = read("ca_1024.crt").getTBSCertificate();
		AlgorithmIdentifier dsaWithSha1 = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10040.4.3"));
		V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
		generator.setSerialNumber(tbs.getSerialNumber());
		generator.setSignature(dsaWithSha1);
		generator.setIssuer(tbs.getIssuer());
		generator.setStartDate(tbs.getStartDate());
		generator.setEndDate(tbs.getEndDate());
		generator.setSubject(tbs.getSubject());
		generator.setSubjectPublicKeyInfo(tbs.getSubjectPublicKeyInfo());
		// The signature must cover this regenerated encoding, because the identifier inside it has
		// changed.
		tbs = generator.generateTBSCertificate();
		DSASigner signer = new DSASigner();
		signer.init(true, new DSAPrivateKeyParameters(
				DERInteger.getInstance(new ASN1InputStream(new FileInputStream("ca_1024.key")).readObject()).getValue(),
				dsaParameters(tbs.getSubjectPublicKeyInfo())));
		BigInteger[] rs = signer.generateSignature(sha1(tbs.getEncoded()));
		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(tbs);
		cert.add(dsaWithSha1);
		// The signature value is the DER sequence of r and s wrapped in a bit string, the same
		// form signedBy decodes.
		cert.add(new DERBitString(new DERSequence(new DERInteger[] { new DERInteger(rs[0]), new DERInteger(rs[1]) })));
		for (String file : new String[] { "ca_1024.crt", "ca.crt" })
			Files.write(Paths.get(file), new DERSequence(cert).getEncoded());
		startServlet();

		renewAndStress("ca_1024.crt");
		String out = run(new Program() {
			public void main(String[] args) {
				tukt.main(args);
			}
		}, "testuser", "client", "1");
		assertTrue(out, out.contains("1 requests took"));
		// Deleting server.crt first makes the final check read a certificate issued after the CA
		// files were rewritten.
		new File("server.crt").delete();
		run(new Program() {
			public void main(String[] args) {
				gencert.main(args);
			}
		});
		assertTrue(signedBy(read("server.crt"), read("ca_1024.crt")));
	}

	/**
	 * gencert_rsa writes a 768-bit RSA CA that signedBy verifies against itself. ca.properties and
	 * client.properties are then switched to RSA and the servlet restarted, so the renewal runs
	 * under this CA and the client ends up with an RSA key.
	 */
	@Test
	public void g_rsaCaIssuesAndRenewsRsaCertificates() throws Exception {
		run(new Program() {
			public void main(String[] args) {
				gencert_rsa.main(args);
			}
		});
		X509CertificateStructure ca = read("ca_rsa_768.crt");
		assertTrue(signedBy(ca, ca));
		set("ca.properties", "rsa", "true", "strength", "768");
		set("client.properties", "rsa", "true");
		startServlet();
		renewAndStress("ca_rsa_768.crt");
		assertEquals("1.2.840.113549.1.1.1", read("client.crt").getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId());
	}
}
