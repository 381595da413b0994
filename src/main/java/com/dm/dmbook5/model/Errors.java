/*
 * Wraps an ErrorFields; getErrorMessage returns its message, or null when none is set.
 */
package com.dm.dmbook5.model;

public class Errors {

	private ErrorFields field_errors;

	public ErrorFields getField_errors() {
		return field_errors;
	}

	public void setField_errors(ErrorFields field_errors) {
		this.field_errors = field_errors;
	}

	public String getErrorMessage() {
		return field_errors == null ? null : field_errors
				.getErrorMessage();
	}

}
