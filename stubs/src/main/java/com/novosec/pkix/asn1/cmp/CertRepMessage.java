/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: CertRepMessage of
 * RFC 4210, its responses without caPubs, in DER.
 */
package com.novosec.pkix.asn1.cmp;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class CertRepMessage extends ASN1Encodable {
	private Vector responses = new Vector();

	public CertRepMessage(CertResponse response) {
		responses.addElement(response);
	}

	public static CertRepMessage getInstance(Object obj) {
		if (obj instanceof CertRepMessage)
			return (CertRepMessage) obj;
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		// The responses are the last field; caPubs [1] may stand before them
		Enumeration e = ASN1Sequence.getInstance(seq.getObjectAt(seq.size() - 1)).getObjects();
		CertRepMessage msg = new CertRepMessage(CertResponse.getInstance(e.nextElement()));
		while (e.hasMoreElements())
			msg.addResponse(CertResponse.getInstance(e.nextElement()));
		return msg;
	}

	public void addResponse(CertResponse response) {
		responses.addElement(response);
	}

	public CertResponse getResponse(int index) {
		return (CertResponse) responses.elementAt(index);
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < responses.size(); i++)
			v.add((CertResponse) responses.elementAt(i));
		return new DERSequence(new DERSequence(v));
	}
}
