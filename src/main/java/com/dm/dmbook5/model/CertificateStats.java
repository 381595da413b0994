package com.dm.dmbook5.model;

import java.io.Serializable;

/**
 * For offer, holds number of certificates, owned by current user.
 */
public class CertificateStats extends BaseModel implements Serializable {

	public static final String FIELD_USER_OWNED = "user_owned";
	
	/**
	 * offerId has no FIELD_ constant; only user_owned is named here.
	 */
	public int offerId;
	
	public int userOwned;
	
}
