// Stand-in for Facebook's Android SDK (see GraphServer): a session signs in as the account that
// GraphServer.setAccount chose and reports each change of state, later, to its callbacks on the stand-in thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class Session {

	private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static volatile Session activeSession;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
	final Set<String> permissions = new CopyOnWriteArraySet<>();
	private volatile SessionState state = SessionState.CREATED;
	volatile String userId;
	private volatile String accessToken;
	private volatile Date expirationDate;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** Sign-in needs the app's id and an account that the sign-in server accepts. */
	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		// Unlike the SDK, this stub shows no login screen: the session opens later as
		// GraphServer's account, with every permission asked for.
		GraphServer.later(() -> {
			String account = GraphServer.account();
			if (applicationId == null || account == null) {
				report(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException(
						"login failed: " + (applicationId == null ? "no application id" : "no account signed in")));
				return;
			}
			userId = account;
			accessToken = UUID.randomUUID().toString();
			expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
			permissions.addAll(request.permissions);
			report(SessionState.OPENED, null);
		});
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		// The SDK asks the person first, but this stub grants every permission asked for without
		// asking.
		GraphServer.later(() -> {
			permissions.addAll(request.permissions);
			report(SessionState.OPENED_TOKEN_UPDATED, null);
		});
	}

	public void closeAndClearTokenInformation() {
		// Unlike the SDK, which reports the closed state to the session's callbacks, this stub
		// changes the state without calling them.
		state = SessionState.CLOSED;
		userId = null;
		accessToken = null;
		expirationDate = null;
		permissions.clear();
	}

	private void report(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : callbacks) {
			callback.call(this, newState, exception);
		}
	}

	public static class Builder {

		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {

		private final List<String> permissions = new ArrayList<>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions.addAll(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}
}
