/*
 * Stand-in for the novosec CRMF class of this name, which no registry serves: EncryptedValue of
 * RFC 4211 with encSymmKey and encValue, encoded and read by bcprov's own EncryptedValue.
 */
package com.novosec.pkix.asn1.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;

public class EncryptedValue extends ASN1Encodable {
	private DERBitString encSymmKey;
	private DERBitString encValue;

	public EncryptedValue(DERBitString encValue) {
		this.encValue = encValue;
	}

	public static EncryptedValue getInstance(Object obj) {
		if (obj instanceof EncryptedValue)
			return (EncryptedValue) obj;
		org.bouncycastle.asn1.crmf.EncryptedValue value = org.bouncycastle.asn1.crmf.EncryptedValue.getInstance(obj);
		EncryptedValue ev = new EncryptedValue(value.getEncValue());
		ev.setEncSymmKey(value.getEncSymmKey());
		return ev;
	}

	public DERBitString getEncValue() {
		return encValue;
	}

	public DERBitString getEncSymmKey() {
		return encSymmKey;
	}

	public void setEncSymmKey(DERBitString encSymmKey) {
		this.encSymmKey = encSymmKey;
	}

	public DERObject toASN1Object() {
		return new org.bouncycastle.asn1.crmf.EncryptedValue(null, null, encSymmKey, null, null, encValue)
				.toASN1Object();
	}
}
