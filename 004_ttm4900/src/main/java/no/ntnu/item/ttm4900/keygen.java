/*
 * Times RSA and DSA key-pair generation at one size over several rounds. The first argument gives
 * the number of rounds (default 1) and the second the key size (default 768). DSA domain
 * parameters p, q and g are loaded from client.properties under keys prefixed by that size. Each
 * round generates one RSA and one DSA key pair and prints each duration in a form such as
 * RSA|768|elapsed|milliseconds.
 */
package no.ntnu.item.ttm4900;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class keygen {
	static final boolean debug = true;
	static final boolean timing = true;

	static final String propertiesFile = "client.properties";

	static BigInteger DSAP;
	static BigInteger DSAQ;
	static BigInteger DSAG;

	static int certainty = 100;

	public static void main(final String[] args) {

		try {
			// Rounds of key generation
			int rounds = 1;
			if (args.length > 0) {
				rounds = Integer.parseInt(args[0]);
			}

			// Length of key
			int keySize = 768;
			if (args.length > 1) {
				keySize = Integer.parseInt(args[1]);
			}

			// Import parameters from properties file
			Properties properties = new Properties();
			FileInputStream propertiesIn = new FileInputStream(propertiesFile);
			properties.load(propertiesIn);
			propertiesIn.close();

			// Only 2048 and 1024 select their own DSA parameters, and every other size falls back
			// to the 768 entries. RSA still uses keySize as given, so 512 yields 512-bit RSA
			// against 768-bit DSA.
			if (keySize == 2048) {
				// A missing property gives null, and new BigInteger(null) throws, which ends the
				// run through the catch below.
				DSAP = new BigInteger(properties.getProperty("2048p"));
				DSAQ = new BigInteger(properties.getProperty("2048q"));
				DSAG = new BigInteger(properties.getProperty("2048g"));
			} else if (keySize == 1024) {
				DSAP = new BigInteger(properties.getProperty("1024p"));
				DSAQ = new BigInteger(properties.getProperty("1024q"));
				DSAG = new BigInteger(properties.getProperty("1024g"));
			} else {
				DSAP = new BigInteger(properties.getProperty("768p"));
				DSAQ = new BigInteger(properties.getProperty("768q"));
				DSAG = new BigInteger(properties.getProperty("768g"));
			}

			Security.addProvider(new BouncyCastleProvider());

			// Randomness source
			SecureRandom secureRandom = new SecureRandom();

			// RSA key generation
			RSAKeyGenerationParameters r = new RSAKeyGenerationParameters(
					new BigInteger("65537"), secureRandom, keySize, certainty);
			RSAKeyPairGenerator rkpg = new RSAKeyPairGenerator();
			rkpg.init(r);

			// DSA key generation
			DSAKeyGenerationParameters d = new DSAKeyGenerationParameters(
					secureRandom, new DSAParameters(DSAP, DSAQ, DSAG));
			DSAKeyPairGenerator dkpg = new DSAKeyPairGenerator();
			dkpg.init(d);

			// Generate one DSA key before the timed rounds
			dkpg.generateKeyPair();

			// Zero or fewer rounds run no iterations. The key pairs produced are discarded, and
			// only the elapsed Date difference in milliseconds is reported.
			for (int i = 1; i <= rounds; i++) {

				Date rstart = new Date();
				rkpg.generateKeyPair();
				Date rend = new Date();
				if (timing)
					System.out.println("RSA|" + keySize + "|"
							+ (rend.getTime() - rstart.getTime())
							+ "|milliseconds.");

				Date dstart = new Date();
				dkpg.generateKeyPair();
				Date dend = new Date();
				if (timing)
					System.out.println("DSA|" + keySize + "|"
							+ (dend.getTime() - dstart.getTime())
							+ "|milliseconds.");

			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}

	}

}
