// Stand-in for Facebook's Android SDK (see com.facebook.GraphServer): a user of the graph, on its JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getUsername() {
		return (String) getProperty("username");
	}

	public String getFirstName() {
		return (String) getProperty("first_name");
	}

	public String getMiddleName() {
		return (String) getProperty("middle_name");
	}

	public String getLastName() {
		return (String) getProperty("last_name");
	}

	public String getBirthday() {
		return (String) getProperty("birthday");
	}

	/** The place the user lives in, or null. */
	public GraphObject getLocation() {
		JSONObject location = getInnerJSONObject().optJSONObject("location");
		return location == null ? null : new GraphObject(location);
	}
}
