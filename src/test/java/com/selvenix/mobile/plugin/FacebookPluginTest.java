package com.selvenix.mobile.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.GraphServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the web page: each call goes through Cordova's PluginManager, which loads the plugin from
 * res/xml/config.xml, and each answer is read from the PluginResult that the plugin sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {

	/**
	 * Filled by sendPluginResult on whatever thread the plugin answers from, and drained by
	 * call(); the blocking queue lets the test thread wait across that hand-off.
	 */
	private final BlockingQueue<PluginResult> answers = new LinkedBlockingQueue<>();
	private CordovaWebViewImpl webView;
	/**
	 * Bumped before each exec, so every call gets its own callback id: FacebookPlugin1,
	 * FacebookPlugin2 and so on.
	 */
	private int callbackId;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		// Overriding sendPluginResult captures each answer in the queue instead of passing it on
		// to a page.
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
			@Override
			public void sendPluginResult(PluginResult result, String id) {
				answers.add(result);
			}
		};
		webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());

		// Users 2, 3 and 4 become Ann's friends below. User 5 shares the first name Bob but is no
		// friend, so friend searches must leave him out and invites to him must fail.
		GraphServer.addUser(user("1", "Ann", "Lee"));
		GraphServer.addUser(user("2", "Bob", "O'Neil"));
		GraphServer.addUser(user("3", "Bobby", "Fox"));
		GraphServer.addUser(user("4", "Carl", "Moss"));
		GraphServer.addUser(user("5", "Bob", "Stranger"));
		for (String friend : new String[] {"2", "3", "4"}) {
			GraphServer.makeFriends("1", friend);
		}
		// Resets the sign-in account, which signInErrors changes, because the graph keeps its
		// state between tests.
		GraphServer.setAccount("1");
	}

	private static JSONObject user(String id, String first, String last) throws Exception {
		return new JSONObject().put("id", id).put("name", first + " " + last).put("first_name", first)
				.put("middle_name", "").put("last_name", last).put("username", first.toLowerCase() + id)
				.put("gender", "male").put("locale", "en_US").put("email", first + "@example.com");
	}

	/** Calls the action as Cordova's JavaScript bridge does and waits for its one answer. */
	private PluginResult call(String action, String jsonArgs) throws Exception {
		webView.getPluginManager().exec("FacebookPlugin", action, "FacebookPlugin" + ++callbackId, jsonArgs);
		PluginResult answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull(action + " gave no answer", answer);
		return answer;
	}

	private String success(String action, String jsonArgs) throws Exception {
		PluginResult answer = call(action, jsonArgs);
		// getStatus gives the status as its ordinal. The answer's text is the failure message, so
		// an unexpected error shows why.
		assertEquals(answer.getStrMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
		return answer.getStrMessage();
	}

	private String error(String action, String jsonArgs) throws Exception {
		PluginResult answer = call(action, jsonArgs);
		assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
		return answer.getStrMessage();
	}

	private String share(String url) throws Exception {
		// The second argument "false" turns emulation off, so the post really reaches the graph;
		// the answer is JSON holding postId.
		return new JSONObject(success("FBShare", new JSONArray().put(url).put("false").toString())).getString("postId");
	}

	private static JSONArray ids(String friendsAnswer) throws Exception {
		// Keeps the plugin's order, which follows the order in which friendships were made: 2, 3,
		// 4 for user 1.
		JSONArray friends = new JSONObject(friendsAnswer).getJSONArray("friendsList");
		JSONArray ids = new JSONArray();
		for (int i = 0; i < friends.length(); i++) {
			ids.put(friends.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	@Test
	public void registerAnswersTheSignedInUser() throws Exception {
		JSONObject answer = new JSONObject(success("FBRegister", "[]"));
		assertEquals("connected", answer.getString("status"));
		assertEquals("1", answer.getJSONObject("authResponse").getString("userId"));
		assertTrue(answer.getJSONObject("authResponse").getString("accessToken").length() > 0);
		assertEquals("Ann", answer.getJSONObject("user").getString("firstname"));
		assertEquals("Ann@example.com", answer.getJSONObject("user").getString("email"));
	}

	@Test
	public void shareAnswersThePostNowInTheGraph() throws Exception {
		String postId = share("http://example.com/item/7");
		JSONObject post = GraphServer.getPost(postId);
		assertEquals("http://example.com/item/7", post.getString("location"));
		assertEquals("1", post.getString("from"));
		assertEquals("selvenix:share", post.getString("action"));
	}

	@Test
	public void shareRemoveDeletesThePostsNamed() throws Exception {
		String first = share("http://example.com/a");
		String second = share("http://example.com/b");
		String kept = share("http://example.com/c");
		// The arguments are a JSON array of post ids followed by the emulation flag; only the
		// named posts go.
		assertEquals("true", success("FBShareRemove", new JSONArray().put(new JSONArray().put(first).put(second))
				.put("false").toString()));
		assertNull(GraphServer.getPost(first));
		assertNull(GraphServer.getPost(second));
		assertNotNull(GraphServer.getPost(kept));
	}

	@Test
	public void getFriendsAnswersOnlyFriendsWhoseNameHoldsTheKey() throws Exception {
		// The lowercase key still matches Bob and Bobby, so the search ignores case; user 5, also
		// a Bob, is no friend and stays out.
		assertEquals("[\"2\",\"3\"]", ids(success("FBGetFriends", "[\"bob\"]")).toString());
		assertEquals("[\"2\"]", ids(success("FBGetFriends", "[\"O'Neil\"]")).toString());
	}

	@Test
	public void inviteAnswersTheAppRequestNowInTheGraph() throws Exception {
		// The arguments are title, message, recipient id and emulation flag; the answer is the app
		// request's id.
		String requestId = success("FBInviteFriends", "[\"Play\",\"Join me\",\"2\",\"false\"]");
		JSONObject request = GraphServer.getAppRequest(requestId);
		assertEquals("2", request.getString("to"));
		assertEquals("1", request.getString("from"));
		assertEquals("Join me", request.getString("message"));
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		PluginResult answer = call("FBLogout", "[]");
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answer.getStatus());
		assertEquals("Invalid action", answer.getStrMessage());
	}

	@Test
	public void emulationReachesNoGraph() throws Exception {
		// With the flag "true" the plugin still answers a post id, but no post reaches the graph.
		String postId = new JSONObject(success("FBShare", "[\"http://example.com/e\",\"true\"]")).getString("postId");
		assertNull(GraphServer.getPost(postId));

		String kept = share("http://example.com/kept");
		// The flag is read regardless of case: "TRUE" also emulates, so the real post stays.
		assertEquals("true", success("FBShareRemove", "[[\"" + kept + "\"],\"TRUE\"]"));
		assertNotNull(GraphServer.getPost(kept));

		assertNull(GraphServer.getAppRequest(success("FBInviteFriends", "[\"Play\",\"Join me\",\"2\",\"true\"]")));
	}

	@Test
	public void signInErrors() throws Exception {
		GraphServer.setAccount(null);
		assertEquals("2001", error("FBRegister", "[]"));
		GraphServer.setAccount("99");
		assertEquals("2000", error("FBGetFriends", "[\"bob\"]"));
	}

	@Test
	public void missingArgumentsAreParsingErrors() throws Exception {
		for (String action : new String[] {"FBShare", "FBShareRemove", "FBGetFriends", "FBInviteFriends"}) {
			// An empty array gives every one of these actions the same parse error.
			assertEquals(action, "error parsing arguments", error(action, "[]"));
		}
	}

	@Test
	public void inviteToSomeoneWhoIsNoFriendFails() throws Exception {
		assertTrue(error("FBInviteFriends", "[\"Play\",\"Join me\",\"5\",\"false\"]").startsWith("error inviting friends: "));
	}
}
