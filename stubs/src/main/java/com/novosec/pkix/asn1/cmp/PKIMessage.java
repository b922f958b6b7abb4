/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: PKIMessage of
 * RFC 4210 (header, body, protection [0], extraCerts [1]), in DER.
 */
package com.novosec.pkix.asn1.cmp;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class PKIMessage extends ASN1Encodable {
	private PKIHeader header;
	private PKIBody body;
	private DERBitString protection;
	private Vector extraCerts = new Vector();

	public PKIMessage(PKIHeader header, PKIBody body) {
		this.header = header;
		this.body = body;
	}

	public static PKIMessage getInstance(Object obj) {
		if (obj instanceof PKIMessage)
			return (PKIMessage) obj;
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		PKIMessage message = new PKIMessage(PKIHeader.getInstance(seq.getObjectAt(0)),
				PKIBody.getInstance(seq.getObjectAt(1)));
		for (int i = 2; i < seq.size(); i++) {
			ASN1TaggedObject field = (ASN1TaggedObject) seq.getObjectAt(i);
			if (field.getTagNo() == 0) {
				message.protection = DERBitString.getInstance(field, true);
			} else if (field.getTagNo() == 1) {
				Enumeration e = ASN1Sequence.getInstance(field, true).getObjects();
				while (e.hasMoreElements())
					message.addExtraCert(X509CertificateStructure.getInstance(e.nextElement()));
			}
		}
		return message;
	}

	public PKIHeader getHeader() {
		return header;
	}

	public PKIBody getBody() {
		return body;
	}

	public DERBitString getProtection() {
		return protection;
	}

	public void setProtection(DERBitString protection) {
		this.protection = protection;
	}

	public void addExtraCert(X509CertificateStructure cert) {
		extraCerts.addElement(cert);
	}

	public X509CertificateStructure getExtraCert(int index) {
		return (X509CertificateStructure) extraCerts.elementAt(index);
	}

	/**
	 * The DER of SEQUENCE { header, body }, the ProtectedPart that the protection signs.
	 */
	public byte[] getProtectedBytes() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(header);
		v.add(body);
		return new DERSequence(v).getDEREncoded();
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(header);
		v.add(body);
		if (protection != null)
			v.add(new DERTaggedObject(true, 0, protection));
		if (extraCerts.size() > 0) {
			ASN1EncodableVector certs = new ASN1EncodableVector();
			for (int i = 0; i < extraCerts.size(); i++)
				certs.add((X509CertificateStructure) extraCerts.elementAt(i));
			v.add(new DERTaggedObject(true, 1, new DERSequence(certs)));
		}
		return new DERSequence(v);
	}
}
