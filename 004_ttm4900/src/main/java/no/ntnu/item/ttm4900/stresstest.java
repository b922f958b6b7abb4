/*
 * Load-tests a CMP server by sending it the same certificate request again and again, each time
 * with a fresh blinded token. Settings come from client.properties and a template request from
 * certreq.der. Each loop pass puts a new token into the shared header, posts the message over HTTP
 * and parses the reply. Failures are counted without stopping the run, and the total elapsed time
 * is printed at the end.
 */
package no.ntnu.item.ttm4900;

import com.novosec.pkix.asn1.cmp.PKIBody;
import com.novosec.pkix.asn1.cmp.PKIHeader;
import com.novosec.pkix.asn1.cmp.PKIMessage;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** stresstest of SSO server */
class stresstest {
	static final boolean debug = false;
	static final boolean timing = true;

	static final String propertiesFile = "client.properties";
	/**
	 * Fixed base for the blinded token. Every request raises this same value to a new random even
	 * exponent.
	 */
	static BigInteger P = new BigInteger("653878565946713713149629104275478104571867727804");
	static BigInteger TWO = BigInteger.valueOf(2);

	public static void main (String[] args) {
		try {
			/** Load properties file */
			Properties prop = new Properties();
			prop.load(new FileInputStream(propertiesFile));
			String urlAddress = prop.getProperty("serverUrl");

			// Both lengths are read as decimal integers. A missing or non-numeric property throws
			// here, and the outer catch ends the run after printing the stack trace.
			int modulusLength = Integer.parseInt(prop.getProperty("modulusLength"));
			int randlength = Integer.parseInt(prop.getProperty("randLength"));
			String modulusStr;
			// Only 2048 and 1024 select their own modulus property; any other length, such as 768,
			// falls back to 512modulus. If the chosen property is absent, the BigInteger
			// constructor below throws.
			if (modulusLength == 2048)
				modulusStr = prop.getProperty("2048modulus");
			else if (modulusLength == 1024)
				modulusStr = prop.getProperty("1024modulus");
			else
				modulusStr = prop.getProperty("512modulus");
			BigInteger modulus = new BigInteger(modulusStr);

			Security.addProvider(new BouncyCastleProvider());
			SecureRandom secureRandom = new SecureRandom();
			/** Generate tokens and other common variables */
			String peerID = "test";
			String certID = "test";
			if (args.length > 0) peerID = args[0];
			if (args.length > 1) certID = args[1];

			String amountStr = "1";
			if (args.length > 2) amountStr = args[2];
			// An amount of zero or less skips the loop, so only the timing line is printed, with
			// zero errors.
			int amount = Integer.parseInt(amountStr);

			String fileProtectedMessage = "certreq.der";
			// The template is parsed once, and its header and body are reused by every request;
			// only the sender KID changes between passes.
			PKIMessage inputMessage = PKIMessage.getInstance((new ASN1InputStream(new FileInputStream(fileProtectedMessage))).readObject());
			PKIHeader inputHeader = inputMessage.getHeader();
			PKIBody inputBody = inputMessage.getBody();

			/** SET UP CONNECTION */
			URL url = new URL(urlAddress);
			URLConnection connection = url.openConnection();

			// The timer wraps the whole loop, so the time includes token exponentiation and
			// message encoding as well as the network round trips, and failed requests count too.
			Date sstart = new Date();
			int errors = 0;
			/** iterate request loop for specified amount */
			for (int i = 1; i <= amount; i++) {
				try {
					/** RANDOM VALUE GENERATION */
					BigInteger randomExp = new BigInteger(randlength, secureRandom);	// Random exponent of randlength bits
					// randomExp lies in [0, 2^randlength) and is doubled, so the exponent is
					// always even. With small numbers, P=3, R=2 and modulus 11 give 3^4 = 81 mod
					// 11 = 4.
					BigInteger tokenInt = P.modPow(randomExp.multiply(stresstest.TWO), modulus); // Blinding: P^(2R) mod modulus
					/** MESSAGE GENERATION */
					inputHeader.setSenderKID(new DEROctetString(tokenInt.toByteArray()));
					// setSenderKID changed the shared header in place, so this new message carries
					// the current pass's token. The body object is the same one every time.
					PKIMessage masterchefMessage = new PKIMessage(inputHeader, inputBody);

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
					// The reply is parsed only to prove it is a well-formed PKIMessage; a bad or
					// missing reply throws and counts as an error.
					PKIMessage.getInstance(dis.readObject());
					dis.close();
				} catch (Exception e) {
					// A failure ends only this pass, and the loop moves on to the next request.
					errors++;
					e.printStackTrace();
				}
			}
			Date send = new Date();
			System.out.println(amountStr+" requests took " + (send.getTime() - sstart.getTime()) + " milliseconds, number of errors: " + errors );

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
