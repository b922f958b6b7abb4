/*
 * Times DSA domain-parameter generation: the first argument gives the number of rounds (default 1)
 * and the second the size in bits (default 768).
 */
package no.ntnu.item.ttm4900;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class paramgen {
	static final boolean debug = true;
	static final boolean timing = true;

	static int certainty = 100;

	public static void main(final String[] args) {

		try {
			// Rounds of param generation
			int rounds = 1;
			if (args.length > 0) {
				rounds = Integer.parseInt(args[0]);
			}

			// Length of key
			int keySize = 768;
			if (args.length > 1) {
				keySize = Integer.parseInt(args[1]);
			}

			Security.addProvider(new BouncyCastleProvider());

			// Randomness source
			SecureRandom secureRandom = new SecureRandom();

			// DSA param generation
			DSAParametersGenerator d = new DSAParametersGenerator();
			d.init(keySize, certainty, secureRandom);

			// Each round generates a fresh parameter set, discards it and prints only the elapsed
			// time, such as DSAparam|768|elapsed|milliseconds; zero or fewer rounds print nothing.
			for (int i = 1; i <= rounds; i++) {

				Date dstart = new Date();
				d.generateParameters();
				Date dend = new Date();
				if (timing)
					System.out.println("DSAparam|" + keySize + "|"
							+ (dend.getTime() - dstart.getTime())
							+ "|milliseconds.");
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}

	}

}
