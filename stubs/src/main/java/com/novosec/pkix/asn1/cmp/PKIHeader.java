/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: PKIHeader of
 * RFC 4210 with pvno, sender, recipient, messageTime [0], protectionAlg [1], senderKID [2],
 * recipKID [3], senderNonce [5] and recipNonce [6], in DER.
 */
package com.novosec.pkix.asn1.cmp;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;

public class PKIHeader extends ASN1Encodable {
	private DERInteger pvno;
	private GeneralName sender;
	private GeneralName recipient;
	private DERGeneralizedTime messageTime;
	private AlgorithmIdentifier protectionAlg;
	private DEROctetString senderKID;
	private DEROctetString recipKID;
	private DEROctetString senderNonce;
	private DEROctetString recipNonce;

	public PKIHeader(DERInteger pvno, GeneralName sender, GeneralName recipient) {
		this.pvno = pvno;
		this.sender = sender;
		this.recipient = recipient;
	}

	public static PKIHeader getInstance(Object obj) {
		if (obj instanceof PKIHeader)
			return (PKIHeader) obj;
		Enumeration e = ASN1Sequence.getInstance(obj).getObjects();
		PKIHeader header = new PKIHeader(DERInteger.getInstance(e.nextElement()),
				GeneralName.getInstance(e.nextElement()), GeneralName.getInstance(e.nextElement()));
		while (e.hasMoreElements()) {
			ASN1TaggedObject field = (ASN1TaggedObject) e.nextElement();
			// RFC 4210 also defines transactionID [4], freeText [7] and generalInfo [8]; this
			// switch has no case for them, so they are dropped when read and a parsed header
			// encodes again without them.
			switch (field.getTagNo()) {
			case 0:
				header.messageTime = DERGeneralizedTime.getInstance(field, true);
				break;
			case 1:
				header.protectionAlg = AlgorithmIdentifier.getInstance(field, true);
				break;
			case 2:
				header.senderKID = octets(field);
				break;
			case 3:
				header.recipKID = octets(field);
				break;
			case 5:
				header.senderNonce = octets(field);
				break;
			case 6:
				header.recipNonce = octets(field);
				break;
			}
		}
		return header;
	}

	private static DEROctetString octets(ASN1TaggedObject field) {
		return new DEROctetString(ASN1OctetString.getInstance(field, true).getOctets());
	}

	public DEROctetString getSenderKID() {
		return senderKID;
	}

	public void setSenderKID(DEROctetString senderKID) {
		this.senderKID = senderKID;
	}

	public void setRecipKID(DEROctetString recipKID) {
		this.recipKID = recipKID;
	}

	public DEROctetString getSenderNonce() {
		return senderNonce;
	}

	public void setSenderNonce(DEROctetString senderNonce) {
		this.senderNonce = senderNonce;
	}

	public void setRecipNonce(DEROctetString recipNonce) {
		this.recipNonce = recipNonce;
	}

	public void setMessageTime(DERGeneralizedTime messageTime) {
		this.messageTime = messageTime;
	}

	public AlgorithmIdentifier getProtectionAlg() {
		return protectionAlg;
	}

	public void setProtectionAlg(AlgorithmIdentifier protectionAlg) {
		this.protectionAlg = protectionAlg;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(pvno);
		v.add(sender);
		v.add(recipient);
		add(v, 0, messageTime);
		add(v, 1, protectionAlg);
		add(v, 2, senderKID);
		add(v, 3, recipKID);
		add(v, 5, senderNonce);
		add(v, 6, recipNonce);
		return new DERSequence(v);
	}

	private static void add(ASN1EncodableVector v, int tag, DEREncodable field) {
		if (field != null)
			v.add(new DERTaggedObject(true, tag, field));
	}
}
