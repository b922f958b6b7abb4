/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: CertResponse of
 * RFC 4210 (certReqId, status, certifiedKeyPair), in DER.
 */
package com.novosec.pkix.asn1.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class CertResponse extends ASN1Encodable {
	private DERInteger certReqId;
	private PKIStatusInfo status;
	private CertifiedKeyPair certifiedKeyPair;

	public CertResponse(DERInteger certReqId, PKIStatusInfo status) {
		this.certReqId = certReqId;
		this.status = status;
	}

	public static CertResponse getInstance(Object obj) {
		if (obj instanceof CertResponse)
			return (CertResponse) obj;
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		// The PKIStatusInfo stub keeps only the status integer, so statusString and failInfo of a
		// parsed response are lost when it is encoded again.
		CertResponse response = new CertResponse(DERInteger.getInstance(seq.getObjectAt(0)),
				PKIStatusInfo.getInstance(seq.getObjectAt(1)));
		if (seq.size() > 2)
			response.certifiedKeyPair = CertifiedKeyPair.getInstance(seq.getObjectAt(2));
		return response;
	}

	public CertifiedKeyPair getCertifiedKeyPair() {
		return certifiedKeyPair;
	}

	public void setCertifiedKeyPair(CertifiedKeyPair certifiedKeyPair) {
		this.certifiedKeyPair = certifiedKeyPair;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReqId);
		v.add(status);
		if (certifiedKeyPair != null)
			v.add(certifiedKeyPair);
		return new DERSequence(v);
	}
}
