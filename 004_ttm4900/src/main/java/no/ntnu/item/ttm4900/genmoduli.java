/*
 * Searches for a safe prime of nbits bits (768 by default, or the first argument) and prints it,
 * printing one dot for each candidate tried.
 */
package no.ntnu.item.ttm4900;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class genmoduli {

	static SecureRandom secureRandom;
	static BigInteger ONE = BigInteger.valueOf(1);
	static BigInteger TWO = BigInteger.valueOf(2);
	static final int certainty = 100;

	public static void main(String[] args) {
		try {

			Security.addProvider(new BouncyCastleProvider());
			secureRandom = new SecureRandom();

			int nbits = 768;
			if (args.length > 0) {
				nbits = Integer.parseInt(args[0]);
			}

			BigInteger modulus;
			boolean prime;
			BigInteger pPrime;

			// Search for a safe prime 2p + 1
			do {
				// A prime of nbits − 1 bits, doubled plus one, has exactly nbits bits: for 768, p
				// has 767 bits and 2p + 1 has 768.
				pPrime = BigInteger.probablePrime(nbits - 1, secureRandom);
				System.out.print(".");
				modulus = pPrime.multiply(TWO).add(ONE);
				prime = modulus.isProbablePrime(certainty);
			} while (!prime);
			System.out.println(nbits + " bit modulus: " + modulus.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
