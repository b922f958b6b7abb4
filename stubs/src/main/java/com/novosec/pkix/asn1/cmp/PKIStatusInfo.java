/*
 * Stand-in for the novosec CMP class of this name, which no registry serves: PKIStatusInfo of
 * RFC 4210 with its status, encoded and read by bcprov's own PKIStatusInfo.
 */
package com.novosec.pkix.asn1.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;

public class PKIStatusInfo extends ASN1Encodable {
	private DERInteger status;

	public PKIStatusInfo(DERInteger status) {
		this.status = status;
	}

	public static PKIStatusInfo getInstance(Object obj) {
		if (obj instanceof PKIStatusInfo)
			return (PKIStatusInfo) obj;
		return new PKIStatusInfo(new DERInteger(org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance(obj).getStatus()));
	}

	public DERObject toASN1Object() {
		return new org.bouncycastle.asn1.cmp.PKIStatusInfo(status.getValue().intValue()).toASN1Object();
	}
}
