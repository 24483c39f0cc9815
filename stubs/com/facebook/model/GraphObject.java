// Stand-in for Facebook's Android SDK (see com.facebook.GraphServer): an object of the graph, on its JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	/** The named property, or null when the object has none. */
	public Object getProperty(String name) {
		return json.opt(name);
	}
}
