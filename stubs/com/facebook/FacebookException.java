// Stand-in for Facebook's Android SDK (see GraphServer): an error of the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
