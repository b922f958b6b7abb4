/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: CertifiedKeyPair of
 * RFC 4210 with its certOrEncCert, in DER.
 */
package com.novosec.pkix.asn1.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class CertifiedKeyPair extends ASN1Encodable {
	private CertOrEncCert certOrEncCert;

	public CertifiedKeyPair(CertOrEncCert certOrEncCert) {
		this.certOrEncCert = certOrEncCert;
	}

	public static CertifiedKeyPair getInstance(Object obj) {
		if (obj instanceof CertifiedKeyPair)
			return (CertifiedKeyPair) obj;
		return new CertifiedKeyPair(CertOrEncCert.getInstance(ASN1Sequence.getInstance(obj).getObjectAt(0)));
	}

	public CertOrEncCert getCertOrEncCert() {
		return certOrEncCert;
	}

	public DERObject toASN1Object() {
		return new DERSequence(certOrEncCert);
	}
}
