/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: CertTemplate of
 * RFC 4211 with the fields this project fills (version, subject, publicKey), in DER.
 */
package com.novosec.pkix.asn1.crmf;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

public class CertTemplate extends ASN1Encodable {
	private DERInteger version;
	private X509Name subject;
	private SubjectPublicKeyInfo publicKey;

	public static CertTemplate getInstance(Object obj) {
		if (obj instanceof CertTemplate)
			return (CertTemplate) obj;
		CertTemplate template = new CertTemplate();
		Enumeration e = ASN1Sequence.getInstance(obj).getObjects();
		while (e.hasMoreElements()) {
			// RFC 4211 also defines serialNumber [1], signingAlg [2], issuer [3], validity [4],
			// issuerUID [7], subjectUID [8] and extensions [9]; these fall through unread here, so
			// a parsed template encodes again without them.
			ASN1TaggedObject field = (ASN1TaggedObject) e.nextElement();
			// Implicit tags, but for the Name, which is a CHOICE
			if (field.getTagNo() == 0)
				template.version = DERInteger.getInstance(field, false);
			else if (field.getTagNo() == 5)
				template.subject = X509Name.getInstance(field, true);
			else if (field.getTagNo() == 6)
				template.publicKey = SubjectPublicKeyInfo.getInstance(field, false);
		}
		return template;
	}

	public void setVersion(DERInteger version) {
		this.version = version;
	}

	public X509Name getSubject() {
		return subject;
	}

	public void setSubject(X509Name subject) {
		this.subject = subject;
	}

	public SubjectPublicKeyInfo getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(SubjectPublicKeyInfo publicKey) {
		this.publicKey = publicKey;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (version != null)
			v.add(new DERTaggedObject(false, 0, version));
		if (subject != null)
			v.add(new DERTaggedObject(true, 5, subject));
		if (publicKey != null)
			v.add(new DERTaggedObject(false, 6, publicKey));
		return new DERSequence(v);
	}
}
