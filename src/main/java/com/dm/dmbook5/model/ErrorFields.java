/*
 * Collects validation messages per field in a map and flattens them into one displayable text.
 */
package com.dm.dmbook5.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-field validation errors, shaped like the server's "field_errors" object: each key is a
 * field name and each value the list of messages for it, e.g. {"code": ["Wrong code"]}.
 */
public class ErrorFields extends HashMap<String, ArrayList<String>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Joins the messages of all fields, one per line. Returns null when there is no message.
	 */
	public String getErrorMessage() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ArrayList<String>> entry : entrySet()) {
			ArrayList<String> messages = entry.getValue();
			if (messages == null) {
				// A field whose list is null is skipped instead of causing a failure.
				continue;
			}
			for (String message : messages) {
				if (message == null || message.length() == 0) {
					continue;
				}
				// The newline goes only between kept messages, so {"code": ["A", "", "B"]} gives
				// "A\nB" with the empty string dropped. Fields follow HashMap iteration order, not
				// the server's order.
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(message);
			}
		}
		// Returning null instead of "" lets callers fall back to another text.
		return sb.length() > 0 ? sb.toString() : null;
	}

}
