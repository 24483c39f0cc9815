// Stand-in for Facebook's Android SDK (see com.facebook.GraphServer): the requests dialog, shown to nobody.
// show() acts as the person pressing Send: the app request goes to the graph, and the listener hears later.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.GraphServer;
import com.facebook.Session;

public class WebDialog {

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		GraphServer.sendAppRequest(session, parameters, listener);
	}

	public static class RequestsDialogBuilder {

		private final Session session;
		private final Bundle parameters = new Bundle();
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session) {
			this.session = session;
		}

		public RequestsDialogBuilder setTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}

		public RequestsDialogBuilder setTo(String to) {
			parameters.putString("to", to);
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}
}
