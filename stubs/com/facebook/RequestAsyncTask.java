// Stand-in for Facebook's Android SDK (see GraphServer): runs requests against the in-memory graph, later,
// on the stand-in thread, and hands each answer to its callback there.
package com.facebook;

public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public void execute() {
		for (Request request : requests) {
			GraphServer.later(() -> request.callback.onCompleted(GraphServer.serve(request)));
		}
	}
}
