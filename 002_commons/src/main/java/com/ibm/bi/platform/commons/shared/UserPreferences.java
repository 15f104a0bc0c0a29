package com.ibm.bi.platform.commons.shared;

import java.net.URLDecoder;

import com.ibm.bi.json.JsonObject;

/**
 * The user preferences carried by the "up" cookie: URL-encoded JSON such as
 * {"userName":"admin","productLocale":"fr"}. A malformed value gives no preferences.
 */
public class UserPreferences {

	private JsonObject preferences = new JsonObject();

	public UserPreferences(String upCookieValue) {
		try {
			preferences = JsonObject.parseString(URLDecoder.decode(upCookieValue, "UTF-8"), false);
		} catch (Exception e) {
			// not a preferences cookie: no preferences
		}
	}

	public String getUserName() {
		return preferences.getString("userName");
	}

	public String getProductLocale() {
		return preferences.getString("productLocale");
	}
}
