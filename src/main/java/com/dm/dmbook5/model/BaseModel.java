/*
 * Carries the two outcomes every API model shares. Validity depends only on apiError, so a valid
 * model may still have a null location.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

/**
 * Base of the models an API call returns: the error of a failed response, or the Location of a
 * successful one.
 */
public class BaseModel implements Serializable {

	public ApiError apiError;
	public String location;

	/**
	 * A response is valid when it carried no error.
	 */
	public boolean isValid() {
		return apiError == null;
	}
}
