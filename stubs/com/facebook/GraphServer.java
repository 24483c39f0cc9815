// Stand-in for Facebook's sign-in and Graph servers, behind the stand-in of Facebook's Android SDK that this
// folder holds (written from the plugin's calls only). An in-memory graph of users, friendships, posts and app
// requests, and the one stand-in thread on which every callback of the SDK runs, later, one at a time. The graph
// is only touched on that thread; a caller fills it (users, friendships, the account that sign-in accepts) and
// reads what the plugin left there (posts, app requests) through the public methods, which wait for the thread.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog.OnCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer {

	/** The one query that the graph's FQL serves: friends of me, with their name tested against literals. */
	private static final Pattern FRIENDS_QUERY = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+user\\s+"
			+ "where\\s+uid\\s+in\\s*\\(\\s*select\\s+uid2\\s+from\\s+friend\\s+where\\s+uid1\\s*=\\s*me\\(\\)\\s*\\)"
			+ "\\s+and\\s+\\((.*)\\)\\s+limit\\s+(\\d+)\\s*");
	/** strpos(name, 'literal') >= 0 or strpos(lower(name), 'literal') >= 0, the literal escaped with backslashes. */
	private static final String NAME_TEST = "strpos\\(\\s*(lower\\(\\s*name\\s*\\)|name)\\s*,\\s*'((?:\\\\.|[^'\\\\])*)'\\s*\\)\\s*>=\\s*0";
	private static final Pattern NAME_TESTS = Pattern.compile("(?i)\\s*" + NAME_TEST + "(\\s+or\\s+" + NAME_TEST + ")*\\s*");
	private static final Pattern ONE_NAME_TEST = Pattern.compile("(?i)" + NAME_TEST);

	private static final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
		Thread t = new Thread(runnable, "facebook-stand-in");
		t.setDaemon(true);
		return t;
	});

	private static final Map<String, JSONObject> users = new HashMap<>();
	private static final Map<String, Set<String>> friends = new HashMap<>();
	private static final Map<String, JSONObject> posts = new HashMap<>();
	private static final Map<String, JSONObject> appRequests = new HashMap<>();
	private static String account;
	private static long lastId;

	private GraphServer() {
	}

	/** Adds a user, or replaces the one with the same "id": the Graph API's fields (name, first_name, gender...). */
	public static void addUser(JSONObject user) {
		onThread(() -> users.put(user.getString("id"), user));
	}

	public static void makeFriends(String userId, String otherUserId) {
		onThread(() -> {
			friends.computeIfAbsent(userId, id -> new LinkedHashSet<>()).add(otherUserId);
			return friends.computeIfAbsent(otherUserId, id -> new LinkedHashSet<>()).add(userId);
		});
	}

	/** The account that sign-in accepts from now on; null makes every sign-in fail. */
	public static void setAccount(String userId) {
		onThread(() -> account = userId);
	}

	/** The post with that id (from, action, and the request's parameters), or null. */
	public static JSONObject getPost(String postId) {
		return onThread(() -> posts.get(postId));
	}

	/** The app request with that id (from, to, title, message), or null. */
	public static JSONObject getAppRequest(String requestId) {
		return onThread(() -> appRequests.get(requestId));
	}

	/** The requests dialog's Send: later, a friend of the session's user gets the request; anyone else fails. */
	public static void sendAppRequest(Session session, Bundle parameters, OnCompleteListener listener) {
		later(() -> {
			String to = parameters.getString("to");
			if (session == null || !session.isOpened() || !friends(session.userId).contains(to)) {
				listener.onComplete(null, new FacebookException(to + " is no friend of the signed-in user"));
				return;
			}
			String id = String.valueOf(++lastId);
			appRequests.put(id, new JSONObject().put("id", id).put("from", session.userId).put("to", to)
					.put("title", parameters.getString("title")).put("message", parameters.getString("message")));
			Bundle values = new Bundle();
			values.putString("request", id);
			listener.onComplete(values, null);
		});
	}

	static String account() {
		return account;
	}

	/** Runs the task later on the stand-in thread, after everything queued before it. */
	static void later(ThrowingRunnable task) {
		thread.execute(() -> {
			try {
				task.run();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Answers a request; called on the stand-in thread. */
	static Response serve(Request request) throws JSONException {
		Session session = request.session;
		if (session == null || !session.isOpened()) {
			return error("no open session");
		}
		String me = session.userId;
		String path = request.graphPath.startsWith("/") ? request.graphPath.substring(1) : request.graphPath;
		if (request.httpMethod == HttpMethod.GET && path.equals("me")) {
			return users.containsKey(me) ? new Response(new GraphUser(users.get(me)), null) : error("no user " + me);
		}
		if (request.httpMethod == HttpMethod.GET && path.equals("fql")) {
			return friendsQuery(me, request.parameters.getString("q"));
		}
		if (request.httpMethod == HttpMethod.GET) {
			return error("unknown path " + path);
		}
		if (!session.permissions.contains("publish_actions")) {
			return error("publish_actions is not granted");
		}
		if (request.httpMethod == HttpMethod.POST && path.startsWith("me/")) {
			String id = me + "_" + ++lastId;
			JSONObject post = new JSONObject().put("id", id).put("from", me).put("action", path.substring(3));
			for (String key : request.parameters.keySet()) {
				post.put(key, request.parameters.getString(key));
			}
			posts.put(id, post);
			return new Response(new GraphObject(new JSONObject().put("id", id)), null);
		}
		if (request.httpMethod == HttpMethod.DELETE) {
			JSONObject post = posts.get(path);
			if (post == null || !me.equals(post.getString("from"))) {
				return error("no post " + path + " of user " + me);
			}
			posts.remove(path);
			return new Response(new GraphObject(new JSONObject().put("success", true)), null);
		}
		return error("cannot " + request.httpMethod + " " + path);
	}

	private static Response friendsQuery(String me, String query) throws JSONException {
		Matcher matcher = query == null ? null : FRIENDS_QUERY.matcher(query);
		if (matcher == null || !matcher.matches() || !NAME_TESTS.matcher(matcher.group(2)).matches()) {
			return error("FQL query not served: " + query);
		}
		String[] columns = matcher.group(1).split("\\s*,\\s*");
		int limit = Integer.parseInt(matcher.group(3));
		List<String[]> nameTests = new ArrayList<>();
		Matcher test = ONE_NAME_TEST.matcher(matcher.group(2));
		while (test.find()) {
			nameTests.add(new String[] {test.group(1), test.group(2).replaceAll("\\\\(.)", "$1")});
		}
		JSONArray rows = new JSONArray();
		for (String friendId : friends(me)) {
			JSONObject friend = users.get(friendId);
			if (rows.length() < limit && friend != null && nameMatches(friend.optString("name"), nameTests)) {
				JSONObject row = new JSONObject();
				for (String column : columns) {
					String field = column.equals("uid") ? "id" : column.equals("sex") ? "gender" : column;
					row.put(column, friend.optString(field));
				}
				rows.put(row);
			}
		}
		return new Response(new GraphObject(new JSONObject().put("data", rows)), null);
	}

	/** Each test is {"name" or "lower(name)", the unescaped literal}; the name matches when one test holds. */
	private static boolean nameMatches(String name, List<String[]> tests) {
		for (String[] test : tests) {
			String tested = test[0].equalsIgnoreCase("name") ? name : name.toLowerCase();
			if (tested.contains(test[1])) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> friends(String userId) {
		return friends.getOrDefault(userId, new LinkedHashSet<>());
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}

	private static <T> T onThread(Callable<T> task) {
		try {
			return thread.submit(task).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	interface ThrowingRunnable {
		void run() throws JSONException;
	}
}
