/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: the PKIBody CHOICE
 * of RFC 4210 for cr [2] and cp [3], in DER.
 */
package com.novosec.pkix.asn1.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;

import com.novosec.pkix.asn1.crmf.CertReqMessages;

public class PKIBody extends ASN1Encodable {
	private CertReqMessages cr;
	private CertRepMessage cp;
	private int tag;

	public PKIBody(CertReqMessages cr, int tag) {
		this.cr = cr;
		this.tag = tag;
	}

	public PKIBody(CertRepMessage cp, int tag) {
		this.cp = cp;
		this.tag = tag;
	}

	public static PKIBody getInstance(Object obj) {
		if (obj instanceof PKIBody)
			return (PKIBody) obj;
		ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(obj);
		if (tagged.getTagNo() == 2)
			return new PKIBody(CertReqMessages.getInstance(tagged.getObject()), 2);
		if (tagged.getTagNo() == 3)
			return new PKIBody(CertRepMessage.getInstance(tagged.getObject()), 3);
		// RFC 4210 defines many more body types than cr [2] and cp [3]; this stub handles only
		// those two and throws on any other tag.
		throw new IllegalArgumentException("unsupported PKIBody type: " + tagged.getTagNo());
	}

	public CertReqMessages getCr() {
		return cr;
	}

	public CertRepMessage getCp() {
		return cp;
	}

	public DERObject toASN1Object() {
		if (cr != null)
			return new DERTaggedObject(true, tag, cr);
		return new DERTaggedObject(true, tag, cp);
	}
}
