// Stand-in for Facebook's Android SDK (see GraphServer): who sees the posts; the stand-in sign-in ignores it.
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
