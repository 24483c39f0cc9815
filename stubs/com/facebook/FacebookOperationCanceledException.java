// Stand-in for Facebook's Android SDK (see GraphServer): a sign-in or dialog that did not go through.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
