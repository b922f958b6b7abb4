/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: the
 * ProofOfPossession CHOICE of RFC 4211 for keyEncipherment [2] and keyAgreement [3], in DER.
 */
package com.novosec.pkix.asn1.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;

public class ProofOfPossession extends ASN1Encodable {
	private POPOPrivKey popoPrivKey;
	private int tag;

	public ProofOfPossession(POPOPrivKey popoPrivKey, int tag) {
		this.popoPrivKey = popoPrivKey;
		this.tag = tag;
	}

	public DERObject toASN1Object() {
		// POPOPrivKey is a CHOICE, so its tag is explicit
		return new DERTaggedObject(true, tag, popoPrivKey);
	}
}
