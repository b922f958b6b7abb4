/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: the POPOPrivKey
 * CHOICE of RFC 4211, its value under its implicit tag, in DER.
 */
package com.novosec.pkix.asn1.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;

public class POPOPrivKey extends ASN1Encodable {
	private DEREncodable value;
	private int tag;

	// tag 1 is subsequentMessage, whose INTEGER 0 asks for the certificate encrypted
	public POPOPrivKey(DEREncodable value, int tag) {
		this.value = value;
		this.tag = tag;
	}

	public DERObject toASN1Object() {
		return new DERTaggedObject(false, tag, value);
	}
}
