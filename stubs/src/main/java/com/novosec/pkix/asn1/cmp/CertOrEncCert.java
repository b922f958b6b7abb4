/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: the CertOrEncCert
 * CHOICE of RFC 4210, certificate [0] or encryptedCert [1], in DER.
 */
package com.novosec.pkix.asn1.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import com.novosec.pkix.asn1.crmf.EncryptedValue;

public class CertOrEncCert extends ASN1Encodable {
	private X509CertificateStructure certificate;
	private EncryptedValue encryptedCert;
	private int tag;

	public CertOrEncCert(X509CertificateStructure certificate, int tag) {
		this.certificate = certificate;
		this.tag = tag;
	}

	public CertOrEncCert(EncryptedValue encryptedCert, int tag) {
		this.encryptedCert = encryptedCert;
		this.tag = tag;
	}

	public static CertOrEncCert getInstance(Object obj) {
		if (obj instanceof CertOrEncCert)
			return (CertOrEncCert) obj;
		ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(obj);
		if (tagged.getTagNo() == 0)
			return new CertOrEncCert(X509CertificateStructure.getInstance(tagged.getObject()), 0);
		// RFC 4210 defines only certificate [0] and encryptedCert [1]; this stub reads any nonzero
		// tag as encryptedCert and writes that tag back unchanged.
		return new CertOrEncCert(EncryptedValue.getInstance(tagged.getObject()), tagged.getTagNo());
	}

	public X509CertificateStructure getCertificate() {
		return certificate;
	}

	public EncryptedValue getEncryptedCert() {
		return encryptedCert;
	}

	public DERObject toASN1Object() {
		if (certificate != null)
			return new DERTaggedObject(true, tag, certificate);
		return new DERTaggedObject(true, tag, encryptedCert);
	}
}
