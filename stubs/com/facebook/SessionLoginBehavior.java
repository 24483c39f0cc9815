// Stand-in for Facebook's Android SDK (see GraphServer): how sign-in is shown; the stand-in sign-in ignores it.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
