/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: CertReqMessages of
 * RFC 4211, a SEQUENCE OF CertReqMsg, in DER.
 */
package com.novosec.pkix.asn1.crmf;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class CertReqMessages extends ASN1Encodable {
	private Vector certReqMsgs = new Vector();

	public CertReqMessages(CertReqMsg certReqMsg) {
		certReqMsgs.addElement(certReqMsg);
	}

	public static CertReqMessages getInstance(Object obj) {
		if (obj instanceof CertReqMessages)
			return (CertReqMessages) obj;
		Enumeration e = ASN1Sequence.getInstance(obj).getObjects();
		CertReqMessages msgs = new CertReqMessages(CertReqMsg.getInstance(e.nextElement()));
		while (e.hasMoreElements())
			msgs.certReqMsgs.addElement(CertReqMsg.getInstance(e.nextElement()));
		return msgs;
	}

	public CertReqMsg getCertReqMsg(int index) {
		return (CertReqMsg) certReqMsgs.elementAt(index);
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < certReqMsgs.size(); i++)
			v.add((CertReqMsg) certReqMsgs.elementAt(i));
		return new DERSequence(v);
	}
}
