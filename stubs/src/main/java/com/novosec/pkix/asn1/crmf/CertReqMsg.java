/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: CertReqMsg of
 * RFC 4211 (certReq, popo), in DER.
 */
package com.novosec.pkix.asn1.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class CertReqMsg extends ASN1Encodable {
	private CertRequest certReq;
	// A parsed proof of possession is kept as it came, so the message encodes to the same bytes
	private DEREncodable pop;

	public CertReqMsg(CertRequest certReq) {
		this.certReq = certReq;
	}

	public static CertReqMsg getInstance(Object obj) {
		if (obj instanceof CertReqMsg)
			return (CertReqMsg) obj;
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		CertReqMsg msg = new CertReqMsg(CertRequest.getInstance(seq.getObjectAt(0)));
		if (seq.size() > 1)
			msg.pop = seq.getObjectAt(1);
		return msg;
	}

	public void setPop(ProofOfPossession pop) {
		this.pop = pop;
	}

	public CertRequest getCertReq() {
		return certReq;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReq);
		if (pop != null)
			v.add(pop);
		return new DERSequence(v);
	}
}
