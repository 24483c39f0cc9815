// Stand-in for Facebook's Android SDK (see GraphServer): a request to the in-memory graph.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

	final Session session;
	final String graphPath;
	final Bundle parameters;
	final HttpMethod httpMethod;
	final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/**
	 * Returns nothing in this stub, unlike the SDK, which returns the started RequestAsyncTask.
	 */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		new RequestAsyncTask(new Request(session, "me", null, HttpMethod.GET,
				response -> callback.onCompleted((GraphUser) response.getGraphObject(), response))).execute();
	}
}
