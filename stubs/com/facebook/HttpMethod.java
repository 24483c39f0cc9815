// Stand-in for Facebook's Android SDK (see GraphServer): the methods of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
