/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: CertRequest of
 * RFC 4211 (certReqId, certTemplate), in DER.
 */
package com.novosec.pkix.asn1.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class CertRequest extends ASN1Encodable {
	private DERInteger certReqId;
	private CertTemplate certTemplate;

	public CertRequest(DERInteger certReqId, CertTemplate certTemplate) {
		this.certReqId = certReqId;
		this.certTemplate = certTemplate;
	}

	public static CertRequest getInstance(Object obj) {
		if (obj instanceof CertRequest)
			return (CertRequest) obj;
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		// RFC 4211 also allows an optional controls field after certTemplate; this stub never
		// reads it, so a parsed request encodes again without it.
		return new CertRequest(DERInteger.getInstance(seq.getObjectAt(0)),
				CertTemplate.getInstance(seq.getObjectAt(1)));
	}

	public DERInteger getCertReqId() {
		return certReqId;
	}

	public CertTemplate getCertTemplate() {
		return certTemplate;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(certReqId);
		v.add(certTemplate);
		return new DERSequence(v);
	}
}
