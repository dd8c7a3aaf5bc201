// Stand-in for Facebook's SDK: an error the service answers.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
