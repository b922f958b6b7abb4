/*
 * Builds one DSA-signed certificate request for a freshly generated key pair and posts that same
 * request to the server a given number of times, timing both key generation and the sends. It
 * reads p, q and g and a public value from the CA certificate. The request's sender KID holds a
 * blinded token derived from the SHA-1 hash of certID, and the subject name holds peerID. The
 * protection is computed once before the loop, so every send carries identical bytes, including
 * the nonce and message time. generateModulus searches for safe primes using the shared
 * secureRandom that main assigns.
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
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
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
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/* User key transport for ordinary certificate requests using BC. */
class tukt
{
    static final String securityProvider = "BC";
    /**
     * Shared between main and generateModulus. It stays null until main assigns it, so
     * generateModulus needs main to have run first.
     */
    static SecureRandom secureRandom;

    static final boolean debug = false;
    static final boolean timing = true;

    /** Program Variables */
    static final String serverUrl = System.getProperty("serverUrl", "http://192.168.1.10:8080/sso");
    static final int modulusLength = 1024;
    /**
     * Bit length of the random exponent used to blind the token.
     */
    static final int randlength = 336;
    /**
     * Bit length of the DSA prime p that is generated for the new key.
     */
    static final int strength = 512;
    /**
     * Primality certainty: a number passing the test is composite with probability at most 2^-100.
     */
    static final int certainty = 100;
    static final long validityPeriod = 3600000;
    static final String modulus = "120413125162733102895240280532124629317971103448218213889883910466720832179171853497166270424081265612124042961454515408723390526754105257133460967624957689032578059578593623516490213515643342446043820447531010116400905294647551768419695391406487245539570895564906230416418144078595482177589383311192370374027";
    static final String domain = "dc=no,dc=ntnu,ou=people";
    static BigInteger ONE = BigInteger.valueOf(1);
    static BigInteger TWO = BigInteger.valueOf(2);

    public static void main(String[] args)
    {
        try
        {
            /* LOWLYFISH MASTERKEY */
            Security.addProvider(new BouncyCastleProvider()); // Security properties required for keygeneration
            secureRandom = new SecureRandom();
            X509CertificateStructure cert = X509CertificateStructure.getInstance((new ASN1InputStream(new FileInputStream("ca.crt"))).readObject());
            // The CA public key is read as a DER INTEGER, and p, q and g come from the CA
            // certificate's public key algorithm parameters.
            DERInteger key = (DERInteger) cert.getSubjectPublicKeyInfo().getPublicKey();
            // To get parameters of ca certificate
            DERSequence seq = (DERSequence) cert.getSubjectPublicKeyInfo().getAlgorithmId().getParameters();
            // The CA parameters are taken in p, q, g order. A certificate without a sequence of
            // three INTEGERs makes these casts fail, which ends the run.
            DERInteger p = (DERInteger)seq.getObjectAt(0);
            DERInteger q = (DERInteger)seq.getObjectAt(1);
            DERInteger g = (DERInteger)seq.getObjectAt(2);
            DSAParameters params = new DSAParameters(p.getValue(), q.getValue(), g.getValue());
            DSAPublicKeyParameters lfpubKey = new DSAPublicKeyParameters(key.getValue(), params);

            /* TOKEN GENERATION */

            String peerID = "test";
            String certID = "test";
            if (args.length > 0) peerID = args[0];
            if (args.length > 1) certID = args[1];

            String amountStr = "1"; // How many messages were sending
            if (args.length > 2) amountStr = args[2];
            int amount = Integer.parseInt(amountStr);

            BigInteger modulusInt = new BigInteger(modulus);

            /* DIGEST STRUCTURES */
            SHA1Digest digest = new SHA1Digest();

            // Hash of certID
            byte[] certIDBytes = certID.getBytes("US-ASCII");
            digest.update(certIDBytes, 0, certIDBytes.length);
            byte[] tokenHash = new byte[digest.getDigestSize()];
            digest.doFinal(tokenHash, 0);
            // The signum of 1 reads the 20 hash bytes as a non-negative number in [0, 2^160).
            BigInteger hashInt = new BigInteger(1, tokenHash);

            Date kstart = new Date(); // Keygeneration Timing
            DSAParametersGenerator pGen = new DSAParametersGenerator();
            // Generating fresh DSA parameters is the slow part of key generation, and it lies
            // between the two timestamps.
            pGen.init(strength, certainty, secureRandom);
            DSAKeyGenerationParameters dsakgp = new DSAKeyGenerationParameters(secureRandom, pGen.generateParameters());
            DSAKeyPairGenerator dskpg = new DSAKeyPairGenerator();
            dskpg.init(dsakgp);
            AsymmetricCipherKeyPair keyPair = dskpg.generateKeyPair();
            Date kend = new Date();

            DSAPrivateKeyParameters privKey = (DSAPrivateKeyParameters) keyPair.getPrivate();
            DSAPublicKeyParameters pubKey = (DSAPublicKeyParameters) keyPair.getPublic();
            System.out.println("Key generation took " + (kend.getTime() - kstart.getTime()) + " milliseconds.");

            // Blinded token: H(certID)^(2r) mod modulus
            BigInteger chefInt = new BigInteger(randlength, secureRandom);
            // Squaring first, then raising to r gives h^(2r) mod n. With h=3, n=11, r=2: 3^2 = 9,
            // and 9^2 = 81 mod 11 = 4, the same as 3^4 mod 11.
            BigInteger tokenChef = hashInt.modPow(TWO,modulusInt).modPow(chefInt, modulusInt);

            // REQUEST GENERATION
            PKIHeader lowlyfishRequest_Header;

            PKIBody lowlyfishRequest_Body;

            // The new key's own p, q and g are used both as protection algorithm parameters and as
            // public key parameters.
            DERInteger[] keyArray = {new DERInteger(pubKey.getParameters().getP()), new DERInteger(pubKey.getParameters().getQ()), new DERInteger(pubKey.getParameters().getG())};
            DERSequence listInt = new DERSequence(keyArray);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10040.4.3"), listInt);
            // The public value Y is stored as a DER INTEGER under the key-info algorithm
            // identifier, with the same parameter sequence.
            SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10040.4.1"), listInt), new DERInteger(pubKey.getY()));
            CertTemplate certTemplate= new CertTemplate();
            // The field is zero-based, so the value 2 stands for v3.
            certTemplate.setVersion(new DERInteger(2)); // Assume version is v3.
            certTemplate.setSubject(new X509Name(domain + ",uid=" + peerID)); // Add peerID to DN.
            certTemplate.setPublicKey(keyInfo);

            // random certReqId
            CertRequest certReq = new CertRequest(new DERInteger(new BigInteger(128, secureRandom)), certTemplate);
            POPOPrivKey popPrivKey = new POPOPrivKey(new DERInteger(0), 1);
            ProofOfPossession pop = new ProofOfPossession(popPrivKey, 2);
            CertReqMsg certReqMsg = new CertReqMsg(certReq);
            certReqMsg.setPop(pop);

            CertReqMessages certReqMsgs = new CertReqMessages(certReqMsg);

            /* PKI HEADER */
            BigInteger nonce = new BigInteger(128, secureRandom);
            // The sender DN ends in cn=peerID, while the certificate subject ends in uid=peerID.
            // The recipient is the fixed CA name.
            lowlyfishRequest_Header = new PKIHeader(new DERInteger(1), new GeneralName(new X509Name(domain + ",cn=" + peerID)), new GeneralName(new X509Name("dc=no,dc=ntnu,cn=ca")));
            lowlyfishRequest_Header.setSenderKID(new DEROctetString(tokenChef.toByteArray()));
            lowlyfishRequest_Header.setMessageTime(new DERGeneralizedTime(new Date()));
            lowlyfishRequest_Header.setSenderNonce(new DEROctetString(nonce.toByteArray()));
            // The protection algorithm is DSA with SHA-1 and the new key's p, q and g.
            lowlyfishRequest_Header.setProtectionAlg(algId);

            /* COMPLETE REQUEST MESSAGE */
            lowlyfishRequest_Body = new PKIBody(certReqMsgs, 2); 					// 2 is body part for certificate request

            PKIMessage lowlyfishRequest_message = new PKIMessage(lowlyfishRequest_Header, lowlyfishRequest_Body);

            /* GENERATION OF PROTECTION WITH DSA */
            SHA1Digest protDigest = new SHA1Digest();
            // The signature covers the header and body as they stand here. Any header change after
            // this point would make the protection no longer match.
            byte[] protectedBytes = lowlyfishRequest_message.getProtectedBytes();
            protDigest.update(protectedBytes, 0, protectedBytes.length);
            byte[] tempHash = new byte[protDigest.getDigestSize()];
            protDigest.doFinal(tempHash, 0);
            DSASigner chefSigner = new DSASigner();
            chefSigner.init(true, privKey);
            BigInteger[] c = chefSigner.generateSignature(tempHash);
            // r and s are packed as a SEQUENCE of two INTEGERs inside a BIT STRING, the same form
            // the signed renewal messages use.
            DERInteger[] dsaSigVal = {new DERInteger(c[0]), new DERInteger(c[1])};
            DERSequence derSequence = new DERSequence(dsaSigVal);
            lowlyfishRequest_message.setProtection(new DERBitString(derSequence));

            // CONNECTION
            URL url = new URL(serverUrl);
            URLConnection connection = url.openConnection();

            Date sstart = new Date();
            // No exception is caught inside the loop, so the first failed request aborts all
            // remaining sends and skips the timing line.
            for (int i = 1; i <= amount; i++)
            {
                connection = url.openConnection();
                connection.setRequestProperty("Content-Type", "application/pkixcmp");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();
                DEROutputStream dos = new DEROutputStream(connection.getOutputStream());
                dos.writeObject(lowlyfishRequest_message);
                dos.close();

                ASN1InputStream dis = new ASN1InputStream(connection.getInputStream());
                // The reply is read to completion and then discarded; it is not checked as a
                // PKIMessage.
                dis.readObject();
                dis.close();
            }
            Date send = new Date();
            System.out.println(amountStr + " requests took " + (send.getTime() - sstart.getTime()) + " milliseconds.");
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
    }
    /**
     * Returns a safe prime 2p+1 with p prime. Because p has twoRandBits-1 bits, the result has
     * twoRandBits bits. With twoRandBits=4, p is 5 or 7: 2*5+1 = 11 is prime and is returned,
     * while 2*7+1 = 15 is not, so a new p is drawn.
     */
    public BigInteger generateModulus(int twoRandBits){
        BigInteger p;

        // Search for a safe prime 2p + 1 with p prime
        do
        {
            p = BigInteger.probablePrime(twoRandBits - 1, secureRandom);

            // Prints one dot per candidate tried, as a progress marker.
            System.out.print(".");
        }
        while (!((p.multiply(TWO).add(ONE)).isProbablePrime(certainty)));
        return p.multiply(TWO).add(ONE);
    }
}
